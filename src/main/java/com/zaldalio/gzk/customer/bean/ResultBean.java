/*
 * Parses a JSON query response into one Result per entry of its results array. Each Result's map,
 * built by indexToMap, gives each column name's position in that entry's fieldValues, and getIndex
 * looks a column up in it, returning -1 when the name is absent.
 */
package com.zaldalio.gzk.customer.bean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultBean {
	public static final class Result {
		public Map<String, Integer> map;
		public JSONArray dataArray;
		public boolean hasMore;
	}

	public static Result[] getResult(Object obj) {
		JSONObject res = (JSONObject) obj;
		try {
			// Only a non-null object whose errCode reads as 0 is parsed; a missing errCode also
			// reads as 0. A missing results array throws inside the try and ends in null as well.
			if (res != null && res.optInt("errCode") == 0) {
				JSONArray resultArray = res.optJSONArray("results");
				Result[] result = new Result[resultArray.length()];
				for (int i = 0; i < resultArray.length(); i++) {
					Result tempResult = new Result();
					JSONObject temp = resultArray.getJSONObject(i);
					tempResult.map = indexToMap(temp.optJSONArray("columnNames"));
					tempResult.dataArray = temp.optJSONArray("fieldValues");
					tempResult.hasMore = temp.optInt("hasMore") == 1;
					result[i] = tempResult;
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Map<String, Integer> indexToMap(JSONArray indexs) {
		Map<String, Integer> map = new HashMap<String, Integer>();

		try {
			for (int i = 0; i < indexs.length(); i++) {
				// A repeated column name keeps its later position, so [a, b, a] maps a to 2.
				map.put(indexs.getString(i), i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Returns -1 for an unknown key instead of throwing on unboxing a null.
	 */
	public static int getIndex(Map<String, Integer> map, String key) {
		return map.get(key) == null ? -1 : map.get(key);
	}
}
