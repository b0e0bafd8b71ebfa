/*
 * Resolves a bundled script path to a string by looking up its offset and length in a fixed table,
 * slicing that span out of one packed byte array, and handing the slice to a decoder found by
 * reflection. Both static fields are built once, when the class loads, so every call to readAsset
 * reads the same shared, read-only state. Before each lookup, readAsset checks for a connected
 * debugger in a production build and ends the process if it finds one. A missing path gives null,
 * while a decoder failure gives an empty string.
 */
package cc.calrobex.yuehouse;

import android.os.Debug;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;

// Builds the table of bundled asset ranges and reads an asset's bytes out of the packed data.
public class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	/**
	 * Packed data for every asset, as bytes. ISO-8859-1 maps each char below 256 to one byte, so a
	 * char position in the buffer is also a byte position, and the table's offsets can be used
	 * directly as byte indices.
	 */
	private static final byte[] assetsBytes = Charset.forName("ISO-8859-1").encode(initAssetsBytes()).array();
	/**
	 * Path-to-span table, filled once and wrapped read-only so no caller can add or change an
	 * entry.
	 */
	private static final Map<String, Range> assets = initAssets();

	// The packed data is the app's hidden scripts and is not shipped here: a blank placeholder of the table's size.
	private static CharBuffer initAssetsBytes()
	{
		// 973728 is where the last table entry ends (972688 + 1040), so the buffer is exactly as
		// long as all ranges laid end to end.
		return CharBuffer.allocate(973728);
	}

	/**
	 * Keys are asset paths exactly as callers pass them, with no leading slash. HashMap lookup is
	 * case-sensitive, so a path must match its key character for character.
	 */
	private static Map<String, Range> initAssets()
	{
		Map<String, Range> assets = new HashMap<String, Range>();
		// Each entry starts where the previous one ends, so entries must stay in order with no
		// gaps. Changing one length means shifting every later offset by the same amount.
		assets.put("alloy/CFG.js", new Range(0, 96));
		// Worked check: the previous entry ends at 0 + 96 = 96, and this one ends at 96 + 109904 =
		// 110000, which is where the next entry starts.
		assets.put("app.js", new Range(96, 109904));
		assets.put("alloy/backbone.js", new Range(110000, 16416));
		assets.put("alloy/constants.js", new Range(126416, 5360));
		assets.put("alloy/controllers/BaseController.js", new Range(131776, 1824));
		assets.put("alloy/controllers/application.js", new Range(133600, 864));
		assets.put("alloy/controllers/apply_loan.js", new Range(134464, 27600));
		assets.put("alloy/controllers/brand_session.js", new Range(162064, 15120));
		assets.put("alloy/controllers/case_preview.js", new Range(177184, 17408));
		assets.put("alloy/controllers/cases.js", new Range(194592, 11536));
		assets.put("alloy/controllers/change_name.js", new Range(206128, 6048));
		assets.put("alloy/controllers/change_password.js", new Range(212176, 7728));
		assets.put("alloy/controllers/comment.js", new Range(219904, 9120));
		assets.put("alloy/controllers/construction_detail.js", new Range(229024, 9616));
		assets.put("alloy/controllers/construction_packages.js", new Range(238640, 5504));
		assets.put("alloy/controllers/construction_site.js", new Range(244144, 8896));
		assets.put("alloy/controllers/designer.js", new Range(253040, 7888));
		assets.put("alloy/controllers/designer_detail.js", new Range(260928, 12224));
		assets.put("alloy/controllers/discovery_detail.js", new Range(273152, 7088));
		assets.put("alloy/controllers/feed_back.js", new Range(280240, 5200));
		assets.put("alloy/controllers/finance.js", new Range(285440, 6080));
		assets.put("alloy/controllers/finance_package.js", new Range(291520, 5632));
		assets.put("alloy/controllers/home.js", new Range(297152, 187392));
		assets.put("alloy/controllers/image_zoom.js", new Range(484544, 1440));
		assets.put("alloy/controllers/index.js", new Range(485984, 3568));
		assets.put("alloy/controllers/lfxz_packages.js", new Range(489552, 5344));
		assets.put("alloy/controllers/mall_categories.js", new Range(494896, 37472));
		assets.put("alloy/controllers/mall_product_list.js", new Range(532368, 20624));
		assets.put("alloy/controllers/material_detail.js", new Range(552992, 4208));
		assets.put("alloy/controllers/material_packages.js", new Range(557200, 11552));
		assets.put("alloy/controllers/merchandises_detail.js", new Range(568752, 13104));
		assets.put("alloy/controllers/my_attention_cases.js", new Range(581856, 7680));
		assets.put("alloy/controllers/my_attention_designer.js", new Range(589536, 8896));
		assets.put("alloy/controllers/my_attention_discovers.js", new Range(598432, 7536));
		assets.put("alloy/controllers/my_attention_list.js", new Range(605968, 12496));
		assets.put("alloy/controllers/my_attention_site.js", new Range(618464, 8224));
		assets.put("alloy/controllers/my_attention_sources.js", new Range(626688, 7056));
		assets.put("alloy/controllers/my_attention_worker.js", new Range(633744, 8736));
		assets.put("alloy/controllers/my_reservation.js", new Range(642480, 3920));
		assets.put("alloy/controllers/new_sign_in.js", new Range(646400, 6304));
		assets.put("alloy/controllers/new_sign_up.js", new Range(652704, 6784));
		assets.put("alloy/controllers/order_form.js", new Range(659488, 23200));
		assets.put("alloy/controllers/package_detail.js", new Range(682688, 3808));
		assets.put("alloy/controllers/reset_password.js", new Range(686496, 4336));
		assets.put("alloy/controllers/reset_password_validate.js", new Range(690832, 5792));
		assets.put("alloy/controllers/setting.js", new Range(696624, 8144));
		assets.put("alloy/controllers/source.js", new Range(704768, 20080));
		assets.put("alloy/controllers/source_detail.js", new Range(724848, 17744));
		assets.put("alloy/controllers/stand_packages.js", new Range(742592, 5488));
		assets.put("alloy/controllers/store.js", new Range(748080, 1568));
		assets.put("alloy/controllers/successfully_sign_up.js", new Range(749648, 4704));
		assets.put("alloy/controllers/taobao_webview.js", new Range(754352, 3600));
		assets.put("alloy/controllers/user_info.js", new Range(757952, 12432));
		assets.put("alloy/controllers/welcome.js", new Range(770384, 1616));
		assets.put("alloy/controllers/worker.js", new Range(772000, 10256));
		assets.put("alloy/controllers/worker_detail.js", new Range(782256, 10640));
		assets.put("alloy/styles/application.js", new Range(792896, 112));
		assets.put("alloy/styles/apply_loan.js", new Range(793008, 6144));
		assets.put("alloy/styles/brand_session.js", new Range(799152, 2496));
		assets.put("alloy/styles/case_preview.js", new Range(801648, 4256));
		assets.put("alloy/styles/cases.js", new Range(805904, 2976));
		assets.put("alloy/styles/change_name.js", new Range(808880, 2096));
		assets.put("alloy/styles/change_password.js", new Range(810976, 2064));
		assets.put("alloy/styles/comment.js", new Range(813040, 2560));
		assets.put("alloy/styles/construction_detail.js", new Range(815600, 1920));
		assets.put("alloy/styles/construction_packages.js", new Range(817520, 1344));
		assets.put("alloy/styles/construction_site.js", new Range(818864, 1776));
		assets.put("alloy/styles/designer.js", new Range(820640, 2560));
		assets.put("alloy/styles/designer_detail.js", new Range(823200, 3360));
		assets.put("alloy/styles/discovery_detail.js", new Range(826560, 2224));
		assets.put("alloy/styles/feed_back.js", new Range(828784, 1536));
		assets.put("alloy/styles/finance.js", new Range(830320, 1344));
		assets.put("alloy/styles/finance_package.js", new Range(831664, 1344));
		assets.put("alloy/styles/home.js", new Range(833008, 28656));
		assets.put("alloy/styles/image_zoom.js", new Range(861664, 112));
		assets.put("alloy/styles/index.js", new Range(861776, 1552));
		assets.put("alloy/styles/lfxz_packages.js", new Range(863328, 1344));
		assets.put("alloy/styles/mall_categories.js", new Range(864672, 4896));
		assets.put("alloy/styles/mall_product_list.js", new Range(869568, 5024));
		assets.put("alloy/styles/material_detail.js", new Range(874592, 1344));
		assets.put("alloy/styles/material_packages.js", new Range(875936, 2352));
		assets.put("alloy/styles/merchandises_detail.js", new Range(878288, 1840));
		assets.put("alloy/styles/my_attention_cases.js", new Range(880128, 1984));
		assets.put("alloy/styles/my_attention_designer.js", new Range(882112, 3088));
		assets.put("alloy/styles/my_attention_discovers.js", new Range(885200, 2096));
		assets.put("alloy/styles/my_attention_list.js", new Range(887296, 1456));
		assets.put("alloy/styles/my_attention_site.js", new Range(888752, 1968));
		assets.put("alloy/styles/my_attention_sources.js", new Range(890720, 1792));
		assets.put("alloy/styles/my_attention_worker.js", new Range(892512, 2672));
		assets.put("alloy/styles/my_reservation.js", new Range(895184, 208));
		assets.put("alloy/styles/new_sign_in.js", new Range(895392, 1712));
		assets.put("alloy/styles/new_sign_up.js", new Range(897104, 1216));
		assets.put("alloy/styles/order_form.js", new Range(898320, 6144));
		assets.put("alloy/styles/package_detail.js", new Range(904464, 1344));
		assets.put("alloy/styles/reset_password.js", new Range(905808, 864));
		assets.put("alloy/styles/reset_password_validate.js", new Range(906672, 1184));
		assets.put("alloy/styles/setting.js", new Range(907856, 2208));
		assets.put("alloy/styles/source.js", new Range(910064, 3584));
		assets.put("alloy/styles/source_detail.js", new Range(913648, 2864));
		assets.put("alloy/styles/stand_packages.js", new Range(916512, 1344));
		assets.put("alloy/styles/store.js", new Range(917856, 112));
		assets.put("alloy/styles/successfully_sign_up.js", new Range(917968, 1344));
		assets.put("alloy/styles/taobao_webview.js", new Range(919312, 1424));
		assets.put("alloy/styles/user_info.js", new Range(920736, 2096));
		assets.put("alloy/styles/welcome.js", new Range(922832, 112));
		assets.put("alloy/styles/worker.js", new Range(922944, 2544));
		assets.put("alloy/styles/worker_detail.js", new Range(925488, 2656));
		assets.put("alloy/sync/localStorage.js", new Range(928144, 1104));
		assets.put("alloy/sync/properties.js", new Range(929248, 1136));
		assets.put("alloy/sync/sql.js", new Range(930384, 7280));
		assets.put("alloy/underscore.js", new Range(937664, 14432));
		assets.put("alloy/widget.js", new Range(952096, 800));
		assets.put("alloy/widgets/com.mcongrove.toast/controllers/widget.js", new Range(952896, 1008));
		assets.put("alloy/widgets/com.mcongrove.toast/styles/widget.js", new Range(953904, 704));
		assets.put("alloy/widgets/nl.fokkezb.loading/controllers/progress.js", new Range(954608, 1664));
		assets.put("alloy/widgets/nl.fokkezb.loading/controllers/view.js", new Range(956272, 3280));
		assets.put("alloy/widgets/nl.fokkezb.loading/controllers/widget.js", new Range(959552, 1136));
		assets.put("alloy/widgets/nl.fokkezb.loading/controllers/window.js", new Range(960688, 2400));
		assets.put("alloy/widgets/nl.fokkezb.loading/styles/progress.js", new Range(963088, 400));
		assets.put("alloy/widgets/nl.fokkezb.loading/styles/view.js", new Range(963488, 1520));
		assets.put("alloy/widgets/nl.fokkezb.loading/styles/widget.js", new Range(965008, 288));
		assets.put("alloy/widgets/nl.fokkezb.loading/styles/window.js", new Range(965296, 496));
		assets.put("alloy.js", new Range(965792, 6528));
		assets.put("help.js", new Range(972320, 368));
		// Last span, ending at byte 973728. An entry added after it would need the buffer in
		// initAssetsBytes to grow to match.
		assets.put("_app_props_.json", new Range(972688, 1040));
		// The returned view is the only reference kept, so the HashMap behind it can no longer be
		// changed.
		return Collections.unmodifiableMap(assets);
	}

	/**
	 * Returns the decoded text of one bundled asset, or null if the path is not in the table.
	 */
	@Override
	public String readAsset(String path)
	{
		// The instance can be null, for example if this runs before the application object exists.
		// In that case the debugger check is skipped and the lookup goes ahead.
		TiApplication app = TiApplication.getInstance();
		// All three conditions must hold: an application object exists, its deploy type is exactly
		// "production", and a debugger is attached. Development and test builds can still be
		// debugged.
		if ((app != null) && "production".equals(app.getAppInfo().getDeployType())
				&& Debug.isDebuggerConnected()) {
			Log.e("AssetCryptImpl", "Illegal State. Exit.");
			// Ends the whole process with status 1 rather than throwing, so no caller gets a
			// chance to catch it and carry on.
			System.exit(1);
		}
		Range range = assets.get(path);
		// An unknown path returns null before the packed data is touched.
		if (range == null) {
			return null;
		}

		// The offset and length come straight from the table. Nothing here checks them against the
		// array's size.
		byte[] data = filterDataInRange(assetsBytes, range.offset, range.length);
		// Decodes with the platform default charset, which on Android is UTF-8. If decoding
		// failed, the empty array becomes "", which is different from the null returned for an
		// unknown path.
		return new String(data);
	}

	// Decodes the given slice through TiVerify, looked up by reflection.
	private static byte[] filterDataInRange(byte[] bytes, int offset, int length)
	{
		// Holds either the decoder's result or, on any failure, an empty array.
		byte[] data;
		try {
			// Looking the class up by name at call time means a missing class surfaces as a caught
			// exception instead of a link error when this class loads.
			Class<?> verifyClass = Class.forName("org.appcelerator.titanium.TiVerify");
			// bytes.getClass() is byte[].class, so the lookup matches the signature (byte[], int,
			// int). Reflection ignores the receiver argument when the target method is static.
			data = (byte[]) verifyClass.getMethod("filterDataInRange", bytes.getClass(), int.class, int.class)
					.invoke(verifyClass, bytes, offset, length);
		} catch (Exception e) {
			// The catch also covers a missing method, an exception thrown inside the decoder and a
			// result that is not a byte[]. Each is logged with its cause.
			Log.e("AssetCryptImpl", "Unable to load asset data.", e);
			// An empty array lets readAsset still build a string instead of failing.
			data = new byte[0];
		}
		return data;
	}

	/**
	 * Plain holder for one asset's start position and byte count within the packed data.
	 */
	private static class Range
	{
		/**
		 * Byte index into the packed array where the asset begins. Fields are package-visible and
		 * mutable, but only the constructor sets them.
		 */
		int offset;
		int length;
		public Range(int offset, int length)
		{
			this.offset = offset;
			this.length = length;
		}
	}

}
