/*
 * Keeps one shared Jackson ObjectMapper and wraps its JSON conversions to and from Parcelable
 * types. Each read method builds its target type from the mapper's TypeFactory, such as a HashMap
 * of String to clazz or a List of clazz, and passes it to readValue. Each write method calls
 * writeValueAsString. All of them catch Jackson's checked exceptions, log them and return null
 * instead of throwing.
 */
package de.velnerex.crm.util.parcelable;

import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public enum ObjectMapperHelper {

	/**
	 * The single enum constant means the mapper is created once and shared by every caller.
	 */
	INSTANCE;

	/**
	 * Unknown JSON properties are skipped instead of failing, and dates use this pattern with the
	 * default locale. The field is public and not final, so any caller can replace or reconfigure
	 * the mapper for everyone.
	 */
	public ObjectMapper OBJECT_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, Boolean.FALSE)
			.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()));

	public <T extends Parcelable> Map<String, T> getMappedMapParcelable(String jsonMapValue, Class<T> clazz) {
		Map<String, T> result = null;
		try {
			// For clazz Foo, JSON such as {"a":{...}} becomes a HashMap in which key "a" maps to a
			// Foo.
			MapType type = OBJECT_MAPPER.getTypeFactory().constructMapType(HashMap.class, String.class, clazz);
			result = OBJECT_MAPPER.readValue(jsonMapValue, type);
		} catch (IOException e) {
			Log.e(clazz.getName(), "Error mapping to ArrayList of parcelables", e);
		}
		return result;
	}

	public <T extends Parcelable> Map<String, List<T>> getMappedMapArrayListParcelable(String jsonMapValue, Class<T> clazz) {
		Map<String, List<T>> result = null;
		try {
			// The value type is itself generic, so the key and value types are built as JavaTypes
			// first. For example, {"a":[{...},{...}]} yields key "a" with a list of two clazz
			// objects.
			CollectionType valueType = OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, clazz);
			JavaType keyType = OBJECT_MAPPER.getTypeFactory().constructType(String.class);
			MapType type = OBJECT_MAPPER.getTypeFactory().constructMapType(HashMap.class, keyType, valueType);
			result = OBJECT_MAPPER.readValue(jsonMapValue, type);
		} catch (IOException e) {
			Log.e(clazz.getName(), "Error mapping to ArrayList of parcelables", e);
		}
		return result;
	}

	public <T extends Parcelable> ArrayList<T> getMappedArrayListParcelable(String jsonListValue, Class<T> clazz) {
		ArrayList<T> result = null;
		try {
			// Building an ArrayList collection type keeps the element type, which readValue given
			// only ArrayList.class would lose to erasure.
			CollectionType type = OBJECT_MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, clazz);
			result = OBJECT_MAPPER.readValue(jsonListValue, type);
		} catch (IOException e) {
			Log.e(clazz.getName(), "Error mapping to ArrayList of parcelables", e);
		}
		return result;
	}

	public <T extends Parcelable> T getMappedParcelable(String jsonValue, Class<T> clazz) {
		T result = null;
		try {
			// A plain class is enough here because the target type has no type parameters.
			result = OBJECT_MAPPER.readValue(jsonValue, clazz);
		} catch (IOException e) {
			Log.e(clazz.getName(), "Error mapping to " + clazz.getSimpleName(), e);
		}
		return result;
	}

	public String getMappedJson(Object value) {
		String result = null;
		try {
			result = OBJECT_MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			// On failure the method returns null, so callers must check the result.
			Log.e(value.getClass().getName(), "Error mapping parcelable " + value + " to json!", e);
		}
		return result;
	}

	public String getMappedJsonPrettyPrint(Object value) {
		String result = null;
		try {
			// Uses the same mapper configuration but produces indented, multi-line output.
			result = OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
		} catch (JsonProcessingException e) {
			Log.e(value.getClass().getName(), "Error mapping parcelable " + value + " to json!", e);
		}
		return result;
	}

}
