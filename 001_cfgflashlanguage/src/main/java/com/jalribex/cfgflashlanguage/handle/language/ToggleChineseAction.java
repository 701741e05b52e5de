/*
 * Menu action that switches the UI language to Chinese through ChangeLanguage, labelled from the
 * language bundle.
 */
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
	  	// Acts only when English is current; choosing it in any other language does nothing.
	  	if(currentLanguage == StartUpManager.LANGUAGE_EN){
	  		cl.SelectLanguage(StartUpManager.LANGUAGE_ZH);
	  	}
	}
   
    @Override
	public String getText()
	{
		return Messages.ToggleChineseAction_0;
	}
}
