@rem Placeholder for the installed IDE's Console.bat, which the stand-in cmd in stubs/bin does not run.
