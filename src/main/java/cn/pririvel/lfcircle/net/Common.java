/*
 * Shared constants: the "fail" sentinel that NetworkService puts under "result" when a request
 * yields no readable response, and the numeric error codes that upload callbacks receive.
 */
package cn.pririvel.lfcircle.net;

public class Common {
	
	public static final String CHARSET="UTF-8";
	
	public static final String NET_CONNECT_FAIL = "fail";
	// json串解析出错
	public static final int JSON_PARSE_ERROE = 1007;
	// 网络链接错误，确认网络或服务器配置错误
	public static final int NET_CONNECT_ERROE = 1006;
	//OutOfMemoryError 错误
	public static final int OUT_OF_MEMORY_ERROR_CODE=1021;
	//专门为图像压缩写的出错号
	public static final int PIC_COMPRESS_ERROR_CODE=1022;
	//专门为图像上传写的出错号
	public static final int PIC_UPLOADING_ERROR_CODE=1023;
	//专门为语音文件的传输
	public static final int VOICE_UPLOADING_ERROR_CODE = 1025;
	

	
}
