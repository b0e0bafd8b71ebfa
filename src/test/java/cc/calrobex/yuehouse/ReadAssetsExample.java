package cc.calrobex.yuehouse;

import org.appcelerator.kroll.util.KrollAssetHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: does Titanium's part, reading each path of -Dassets=a,b,... through KrollAssetHelper.
@RunWith(RobolectricTestRunner.class)
public class ReadAssetsExample
{
	@Test
	public void readAssets()
	{
		// With no -Dassets, split gives one empty path, and a null text prints as "null".
		for (String path : System.getProperty("assets", "").split(",")) {
			String text = KrollAssetHelper.readAsset(path);
			System.out.println(path + " " + (text == null ? null : text.length()));
		}
	}
}
