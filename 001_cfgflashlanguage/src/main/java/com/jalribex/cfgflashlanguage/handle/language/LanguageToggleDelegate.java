/*
 * Supplies the workbench pulldown menu that picks the UI language, rebuilding its two checked
 * entries each time the menu opens. Both getMenu variants dispose of the menu built before, create
 * a new one and attach a listener. On menuShown, fillMenu clears the old items and adds fresh
 * English and Chinese actions, checked according to StartUpManager's current language.
 */
package com.jalribex.cfgflashlanguage.handle.language;

import com.jalribex.cfgflashlanguage.StartUpManager;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

public class LanguageToggleDelegate implements IWorkbenchWindowPulldownDelegate2 {

	private Menu menu;

	public Menu getMenu(Menu parent) {
		dispose();
		menu = new Menu(parent);
		addMenuListener(menu);

		return menu;
	}

	public Menu getMenu(Control parent) {
		dispose();
		menu = new Menu(parent);
		addMenuListener(menu);

		return menu;
	}

	public void dispose() {
		if (menu != null) {
			menu.dispose();
		}
	}

	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction action) {

	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	private void addMenuListener(Menu menu) {
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				Menu m = (Menu) e.widget;
				fillMenu(m);
			}
		});
	}

	private void fillMenu(Menu menu) {
		// Items are rebuilt on every show so the checks follow the language at that moment;
		// disposing the old ones first keeps entries from piling up.
		for (MenuItem item : menu.getItems()) {
			item.dispose();
		}

		boolean isZh = StartUpManager.getCurrentLauguage() == StartUpManager.LANGUAGE_ZH;

		IAction actionToggleEn = new ToggleEnglishAction();
		IAction actionToggleZh = new ToggleChineseAction();
		// Any language other than LANGUAGE_ZH marks English as checked.
		if (isZh) {
			actionToggleEn.setChecked(false);
			actionToggleZh.setChecked(true);
		} else {
			actionToggleEn.setChecked(true);
			actionToggleZh.setChecked(false);
		}

		ActionContributionItem itemEn = new ActionContributionItem(actionToggleEn);
		// Index -1 appends, so English comes first and Chinese second.
		itemEn.fill(menu, -1);

		ActionContributionItem itemZh = new ActionContributionItem(actionToggleZh);
		itemZh.fill(menu, -1);
	}
}
