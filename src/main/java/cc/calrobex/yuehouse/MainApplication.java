package cc.calrobex.yuehouse;

import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;

// The app's Application: a production build, whose bundled scripts are served by AssetCryptImpl.
public class MainApplication extends TiApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The lambda is the ITiAppInfo, so getDeployType always gives "production".
		appInfo = () -> "production";
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());
	}
}
