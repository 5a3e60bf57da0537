// 호스트 프레임워크의 FileUtil 대역(stand-in): 플러그인이 쓰는 멤버만 둡니다.
package m.client.android.library.core.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	public static boolean isExistFile(String path) {
		return new File(path).exists();
	}

	public static boolean isExistAssetsFile(Context context, String path) {
		try {
			context.getAssets().open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static Uri getUri(Context context, String path) {
		return Uri.fromFile(new File(path));
	}
}
