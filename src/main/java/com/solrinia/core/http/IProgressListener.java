package com.solrinia.core.http;

/**
 * Reports transfer progress; a totalLen of -1 means the total is unknown.
 */
public interface IProgressListener
{
	/**
	 * 总共{@code totalLen}，当前处理的长度{@code curLen}
	 * @param curLen
	 * @param totalLen	-1 表示unknown
	 */
	void onProgress(long curLen, long totalLen, Object tag);
}
