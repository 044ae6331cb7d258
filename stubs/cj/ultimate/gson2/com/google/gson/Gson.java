// Stand-in of the cj.ultimate utilities: hands on to Gson.
package cj.ultimate.gson2.com.google.gson;

import java.lang.reflect.Type;

public class Gson {
	private final com.google.gson.Gson gson = new com.google.gson.Gson();

	public <T> T fromJson(String json, Type type) {
		return gson.fromJson(json, type);
	}

	public String toJson(Object src) {
		return gson.toJson(src);
	}
}
