package com.jalribex.cfgflashlanguage.handle.language;

import com.jalribex.cfgflashlanguage.ChangeLanguage;
import com.jalribex.cfgflashlanguage.StartUpManager;

import org.eclipse.jface.action.Action;

public class ToggleEnglishAction extends Action
{
    @Override
	public void run()
	{
	  	ChangeLanguage cl = new ChangeLanguage();
	  	int currentLanguage = StartUpManager.getCurrentLauguage();
	  	// 0 = Chinese, 1 = English
	  	if(currentLanguage == 0){
	  		cl.SelectLanguage(1);
	  	}
	}
	
	@Override
	public String getText()
	{
		return Messages.ToggleEnglishAction_0;
	}
}
