// 호스트 프레임워크의 PLog 대역(stand-in): android.util.Log 로 남깁니다.
package m.client.android.library.core.utils;

import android.util.Log;

public class PLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
