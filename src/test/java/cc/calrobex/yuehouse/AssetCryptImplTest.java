/*
 * Tests reading assets through KrollAssetHelper, where the reader is the AssetCryptImpl registered
 * by the MainApplication that Robolectric builds for each test. Shadows swap TiVerify's decode for
 * one that throws and Debug's debugger check for one that reports a debugger, driving the failure
 * and exit paths. Log output is checked through ShadowLog.
 */
package cc.calrobex.yuehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Debug;
import java.security.Permission;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiVerify;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

// Reads go through the MainApplication that Robolectric creates from the manifest.
@RunWith(RobolectricTestRunner.class)
public class AssetCryptImplTest
{
	/**
	 * Makes every decode throw; it takes effect only with the titanium package instrumented, since
	 * Robolectric shadows classes only in instrumented packages.
	 */
	@Implements(TiVerify.class)
	public static class FailingVerify
	{
		@Implementation
		protected static byte[] filterDataInRange(byte[] bytes, int offset, int length)
		{
			throw new IllegalStateException("decode failed");
		}
	}

	@Implements(Debug.class)
	public static class DebuggerAttached
	{
		@Implementation
		protected static boolean isDebuggerConnected()
		{
			return true;
		}
	}

	private static String loggedError()
	{
		// Throws IndexOutOfBoundsException, failing the test, when nothing was logged under that
		// tag.
		return ShadowLog.getLogsForTag("AssetCryptImpl").get(0).msg;
	}

	@Test
	public void listedAssetComesBackWithItsRangeLength()
	{
		assertEquals(109904, KrollAssetHelper.readAsset("app.js").length());
		assertEquals(96, KrollAssetHelper.readAsset("alloy/CFG.js").length());
	}

	@Test
	public void unlistedPathGivesNull()
	{
		// The leading slash makes this differ from the listed name, so the lookup misses.
		assertNull(KrollAssetHelper.readAsset("/app.js"));
	}

	@Test
	@Config(instrumentedPackages = "org.appcelerator.titanium", shadows = FailingVerify.class)
	public void failedDecodeGivesEmptyText()
	{
		assertEquals("", KrollAssetHelper.readAsset("app.js"));
		assertEquals("Unable to load asset data.", loggedError());
	}

	@Test
	@Config(shadows = DebuggerAttached.class)
	public void debuggerInProductionEndsTheProcess()
	{
		SecurityManager before = System.getSecurityManager();
		// Permits everything but exit, which becomes an exception carrying the status, so
		// System.exit(1) shows up as "exit 1" instead of stopping the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try {
			KrollAssetHelper.readAsset("app.js");
			fail("readAsset returned with a debugger attached");
		} catch (SecurityException e) {
			assertEquals("exit 1", e.getMessage());
		} finally {
			// Restores the previous manager even when an assertion fails.
			System.setSecurityManager(before);
		}
		assertEquals("Illegal State. Exit.", loggedError());
	}
}
