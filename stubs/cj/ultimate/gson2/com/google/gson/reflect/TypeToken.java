// Stand-in of the cj.ultimate utilities: the type argument of an anonymous subclass, for Gson.
package cj.ultimate.gson2.com.google.gson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeToken<T> {
	private final Type type;

	protected TypeToken() {
		type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public Type getType() {
		return type;
	}
}
