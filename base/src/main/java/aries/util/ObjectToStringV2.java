package aries.util;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ObjectToStringV2 {

	private ObjectToStringV2() {

	}

	public static String toString(Object o) {
		return toString(o, false);
	}

	public static String toString(Object o, boolean insertNewLineBetweenElement) {
		// By default, fields whose names start with "$" are skipped.
		return toString(o, insertNewLineBetweenElement, new String[] { "$" });
	}

	public static String toString(Object o, String... filteringFieldNamePrefixes) {
		return toString(o, false, filteringFieldNamePrefixes);
	}

	public static String toString(final Object o, boolean insertNewLineBetweenElement,
			String... filteringFieldNamePrefixes) {

		// Only fields declared by the object's own class are listed, static ones included and
		// superclass fields excluded; o must not be null.
		final Field[] fields = getFilteredFields(o, filteringFieldNamePrefixes);

		// Each field's text is built lazily as the list is iterated.
		return "[" + collectionToString(new AbstractList<String>() {
			@Override
			public int size() {
				return fields.length;
			}

			@Override
			public String get(int index) {
				try {
					Field f = fields[index];
					return f.getName() + "=" + getValue(f);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}

			private Object getValue(Field f) throws IllegalAccessException {
				f.setAccessible(true); //免得访问不了

				Object v = f.get(o);
				// ImmutableList values get their own formatting; other values go through
				// ArrayAsListAdjuster.
				return v instanceof ImmutableList ? ImmutableListToString.toStringV2((ImmutableList) v)
						: ArrayAsListAdjuster.adjust(f.get(o));
			}
		}, insertNewLineBetweenElement) + "]";
	}

	private static <E> String collectionToString(Collection<E> list, boolean insertNewLineBetweenElement) {
		StringBuilder sb = new StringBuilder();
		Iterator<E> iterator = list.iterator();
		boolean first = true;
		while (iterator.hasNext()) {
			if (!first) {
				if (insertNewLineBetweenElement) {
					sb.append("\n");
				} else {
					sb.append(", ");
				}
			}
			E element = iterator.next();
			sb.append(element.toString());
			first = false;
		}
		return sb.toString();
	}

	private static Field[] getFilteredFields(Object o, String... filteringFieldNamePrefixes) {
		Field[] fields = o.getClass().getDeclaredFields();
		List<Field> filtered = new ArrayList<>();
		for (Field field : fields) {
			if (!isContainFilteringField(field, filteringFieldNamePrefixes)) {
				filtered.add(field);
			}
		}
		return filtered.toArray(new Field[0]);
	}

	private static boolean isContainFilteringField(Field field, String[] filteringFieldNamePrefixes) {
		for (String filteringNamePrefix : filteringFieldNamePrefixes) {
			if (field.getName().startsWith(filteringNamePrefix)) {
				return true;
			}
		}
		return false;
	}
}
