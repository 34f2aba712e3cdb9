/*
 * Maps a numeric error ID to a spoken Chinese message. The listed IDs get fixed texts, and any
 * other ID gets a generic text that includes the ID.
 */
package com.syrerel.util;

/**
 * AI播放错误提示的转换类
 *
 *
 */
public class AIErrorConverter {

	/**
	 * 将错误码转换为播报的错误说明
	 * @param errorId errorId
	 * @return 错误说明
	 */
	public static String convertAIError(int errorId){
		String error;
		switch (errorId) {
		case 70901:
		case 70903:
			error = "我还没准备好，请稍等";
			break;
		case 44001:
		case 70904:
			error = "你说什么？我没听清";
			break;
		case 70905:
			error = "每次少说点吧，拜托了！";
			break;
		default:
			error = "出错了，错误ID: " + errorId;
			break;
		}

		// 以706开头的错误码统一提示网络问题
		if( (errorId+"").startsWith("706")){
			error = "换个网络好点的地方吧";
		}
		return error;

	}

}
