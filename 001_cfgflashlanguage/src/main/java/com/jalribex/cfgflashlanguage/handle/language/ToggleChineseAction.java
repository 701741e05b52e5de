package com.jalribex.cfgflashlanguage.handle.language;

import com.jalribex.cfgflashlanguage.ChangeLanguage;
import com.jalribex.cfgflashlanguage.StartUpManager;

import org.eclipse.jface.action.Action;

public class ToggleChineseAction extends Action
{
    @Override
	public void run()
	{
	  	ChangeLanguage cl = new ChangeLanguage();
	  	int currentLanguage = StartUpManager.getCurrentLauguage();
	  	// 1 = English, 0 = Chinese
	  	if(currentLanguage == 1){
	  		cl.SelectLanguage(0);
	  	}
	}
   
    @Override
	public String getText()
	{
		return Messages.ToggleChineseAction_0;
	}
}
