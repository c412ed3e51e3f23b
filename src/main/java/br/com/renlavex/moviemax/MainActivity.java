/*
 * Fills the shared AppConfig and ThemeManager settings for this brand, then hands over to the core
 * MainActivity. onCreate sets the config values and applies the theme before super.onCreate, so
 * the core startup code reads them already set. The two overrides look up More-menu and tab
 * entries by string id through TabRegistry and TabIds and change the returned items in place,
 * mostly swapping in brand icons.
 */
package br.com.renlavex.moviemax;

import android.os.Bundle;

import br.com.renlavex.core.AppConfig;

import home.HomeActivity;

import app.fragments.MoreFragment;
import app.fragments.TabRegistry;

import tabs.TabIds;
import tabs.TabItems;

import theme.ThemeManager;

public class MainActivity extends br.com.renlavex.core.MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppConfig.isDebug = true;
		AppConfig.brand = "EXAMPLE";
		AppConfig.tenant = "EXAMPLE";
		AppConfig.slug = "cineexemplo";
		AppConfig.displayName = "Cine Exemplo Plus";
		AppConfig.showWelcome = false;
		AppConfig.showCart = false;
		AppConfig.showPromo = true;
		AppConfig.mainActivityClass = this.getClass();
		AppConfig.splashDrawable = R.drawable.splash;
		AppConfig.enableNotifications = true;
		AppConfig.homeClass = HomeActivity.class;
		// isProduction is derived from isDebug, so with isDebug true it ends up false and
		// oneSignalAppId takes the debug id.
		AppConfig.isProduction = !AppConfig.isDebug;
		AppConfig.oneSignalAppId = (AppConfig.isDebug) ? "ONESIGNAL_APP_ID_DEBUG" :	"ONESIGNAL_APP_ID_RELEASE";
		launcherTheme = R.style.AppThemeDark_Launcher;
		ThemeManager.lightTheme = R.style.AppThemeLight;
		ThemeManager.darkTheme = R.style.AppThemeDark;

		// The theme is applied ahead of the core setup so that the chosen light or dark style is
		// already active.
		ThemeManager.applyTheme(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void setupMenuItems() {
		MoreFragment.items.get(TabRegistry.indexOf("MOVIES")).iconRes = R.drawable.filmes;
		MoreFragment.items.get(TabRegistry.indexOf("TERMS")).iconRes  = R.drawable.termos;
		// The terms entry also gets a brand-specific title besides its icon.
		MoreFragment.items.get(TabRegistry.indexOf("TERMS")).title = "Regulamento Cine Exemplo Plus";
		MoreFragment.items.get(TabRegistry.indexOf("NOTIFICATIONS")).iconRes = R.drawable.notificacoes;
		MoreFragment.items.get(TabRegistry.indexOf("CONTACT")).iconRes = R.drawable.perguntas;
		// Privacy reuses the terms icon.
		MoreFragment.items.get(TabRegistry.indexOf("PRIVACY")).iconRes = R.drawable.termos;
		MoreFragment.items.get(TabRegistry.indexOf("HALFTICKET")).iconRes = R.drawable.meia;
		MoreFragment.items.get(TabRegistry.indexOf("RATE")).iconRes = R.drawable.avaliar;
		MoreFragment.items.get(TabRegistry.indexOf("ABOUT")).iconRes = R.drawable.sobre;
		MoreFragment.items.get(TabRegistry.indexOf("SETTINGS")).iconRes = R.drawable.configuracoes;
		MoreFragment.items.get(TabRegistry.indexOf("THEATERS")).iconRes = R.drawable.cinemas;
	}

	@Override
	public void setupTabItems() {
		TabItems.items.get(TabIds.indexOf("LOYALTY")).icon = R.drawable.fidelidade;
		// The loyalty tab's subtitle is set to an empty string, leaving only its icon changed.
		TabItems.items.get(TabIds.indexOf("LOYALTY")).subtitle = "";
		TabItems.items.get(TabIds.indexOf("BUY")).icon = R.drawable.compra;
		TabItems.items.get(TabIds.indexOf("ACCOUNT")).icon = R.drawable.user;
	}
}
