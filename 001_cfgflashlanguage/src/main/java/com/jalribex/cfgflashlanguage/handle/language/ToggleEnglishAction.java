/*
 * Menu action that switches the UI language to English through ChangeLanguage, labelled from the
 * language bundle.
 */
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
	  	// Acts only when Chinese is current; choosing it in any other language does nothing.
	  	if(currentLanguage == StartUpManager.LANGUAGE_ZH){
	  		cl.SelectLanguage(StartUpManager.LANGUAGE_EN);
	  	}
	}
	
	@Override
	public String getText()
	{
		return Messages.ToggleEnglishAction_0;
	}
}
