// 호스트 프레임워크의 CommonLibUtil 대역(stand-in): 플러그인이 쓰는 멤버만 둡니다.
package m.client.android.library.core.utils;

public class CommonLibUtil {

	/** http(s) 주소가 아니면 로컬 경로로 봅니다. */
	public static boolean isLocalSchema(String url) {
		String lower = url.toLowerCase();
		return !(lower.startsWith("http://") || lower.startsWith("https://"));
	}
}
