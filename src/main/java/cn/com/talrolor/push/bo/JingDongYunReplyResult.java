/*
 * Immutable carrier for one fetched batch: the reply records, the ids of those records and a total
 * count.
 */
package cn.com.talrolor.push.bo;

import java.util.List;

/**
 * One batch of JingDongYun reply records with their ids.
 */
public class JingDongYunReplyResult {

	private final List<JingDongYunReplyBO> records;
	private final List<Integer> ids;
	private final int total;

	/**
	 * The lists are kept as the same references, not copied, so later changes to them show through
	 * the getters; total is stored apart and is not derived from either list.
	 */
	public JingDongYunReplyResult(List<JingDongYunReplyBO> records, List<Integer> ids, int total) {
		this.records = records;
		this.ids = ids;
		this.total = total;
	}

	public List<JingDongYunReplyBO> getRecords() {
		return records;
	}

	public List<Integer> getIds() {
		return ids;
	}

	public int getTotal() {
		return total;
	}
}
