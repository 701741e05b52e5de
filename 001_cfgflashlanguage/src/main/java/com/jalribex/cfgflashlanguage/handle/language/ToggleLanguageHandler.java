/*
 * Handles the language radio command, where the radio state "default" stands for Chinese and
 * "english" for English. execute records the chosen state, asks the user to confirm and switches
 * through ChangeLanguage. When the switch does not happen, it puts the radio state back to the
 * other value.
 */
package com.jalribex.cfgflashlanguage.handle.language;

import com.jalribex.cfgflashlanguage.ChangeLanguage;
import com.jalribex.cfgflashlanguage.StartUpManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class ToggleLanguageHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {

		// Picking the radio entry that is already selected does nothing.
		if (HandlerUtil.matchesRadioState(event)) {
			return null;
		}

		String stateAfterToggle = event.getParameter("org.eclipse.ui.commands.radioStateParameter");
		// The state is updated before the question so the menu shows the choice, and a failed
		// switch undoes it. Example: in English, the user picks "default" and answers No, so the
		// state returns to "english".
		HandlerUtil.updateRadioState(event.getCommand(), stateAfterToggle);
		if (stateAfterToggle.equals("default")) {
			if (!switchToChinese(event, stateAfterToggle)) {
				HandlerUtil.updateRadioState(event.getCommand(), "english");
			}
		} else if (stateAfterToggle.equals("english")) {
			if (!switchToEnglish(event, stateAfterToggle)) {
				HandlerUtil.updateRadioState(event.getCommand(), "default");
			}
		}

		return null;
	}

	private boolean switchToEnglish(ExecutionEvent event, String currentState) throws ExecutionException {
		ChangeLanguage cl = new ChangeLanguage();
		int currentLanguage = StartUpManager.getCurrentLauguage();
		// Returns false without asking when the current language is not Chinese, which also makes
		// execute reset the radio state.
		if (currentLanguage == StartUpManager.LANGUAGE_ZH) {
			if (MessageDialog.openQuestion(null, com.jalribex.cfgflashlanguage.Messages.WarningTitle,
					com.jalribex.cfgflashlanguage.Messages.ChangeLanguage_2)) {
				cl.SelectLanguage(StartUpManager.LANGUAGE_EN);
				return true;
			}
		}
		return false;
	}

	private boolean switchToChinese(ExecutionEvent event, String currentState) throws ExecutionException {
		ChangeLanguage cl = new ChangeLanguage();
		int currentLanguage = StartUpManager.getCurrentLauguage();
		// Returns false without asking when the current language is not English; declining the
		// question also returns false.
		if (currentLanguage == StartUpManager.LANGUAGE_EN) {
			if (MessageDialog.openQuestion(null, com.jalribex.cfgflashlanguage.Messages.WarningTitle,
					com.jalribex.cfgflashlanguage.Messages.ChangeLanguage_2)) {
				cl.SelectLanguage(StartUpManager.LANGUAGE_ZH);
				return true;
			}
		}
		return false;
	}
}
