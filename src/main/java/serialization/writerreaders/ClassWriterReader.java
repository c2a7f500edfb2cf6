/*
 * Serializes an object field by field through reflection, in a fixed field order built once per
 * class, with each field handled by the writer-reader of its declared type. Fields marked
 * CanBeNull or CanBeDifferentType are preceded by a flag byte, and a different runtime type also
 * adds its class name so the reader can look up the matching writer-reader. Reading creates the
 * instance with the no-arg constructor, fills the fields in the same order, and passes each field
 * its own Types list.
 */
package serialization.writerreaders;

import java.io.DataInput;
import java.io.DataOutput;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import serialization.DataSerialization;
import serialization.ProguardKeeping;
import serialization.annotations.CanBeDifferentType;
import serialization.annotations.CanBeNull;
import serialization.annotations.Types;

public class ClassWriterReader extends WriterReader {
	/**
	 * Flag byte values: 1 means the field was null and nothing follows, 2 means a class name
	 * follows before the value, and 0 means the declared type.
	 */
	private static final byte FIELD_NULL = 1;
	private static final byte FIELD_DIFFERENT_TYPE = 2;

	private static class FieldComparator implements Comparator<Field> {
		@Override
		public int compare(Field field1, Field field2) {
			// Fields order by canonical type name, then by field name; e.g. int b, String a and
			// int a sort to int a, int b, String a, because int comes before java.lang.String.
			int typeCompare = field1.getType().getCanonicalName().compareTo(field2.getType().getCanonicalName());
			if (typeCompare < 0) return -1;
			if (typeCompare > 0) return 1;
			return field1.getName().compareTo(field2.getName());
		}
	}

	private Constructor noArgConstructor;
	private ArrayList<FieldInfo> fieldInfos = new ArrayList(5);

	public ClassWriterReader(DataSerialization serializer, Class clss) {
		if (serializer.warnsOnNotImplementingProguardKeeping()) {
			if (!ProguardKeeping.class.isAssignableFrom(clss)) {
				System.err.println("WARNING! " + clss.getCanonicalName() + " does not implement ProguardKeeping!");
			}
		}

		try {
			// A declared no-arg constructor is required; without one the stack trace is printed
			// and the process exits with status 1.
			noArgConstructor = clss.getDeclaredConstructor();
			if (!noArgConstructor.isAccessible()) {
				noArgConstructor.setAccessible(true);
			}
		} catch (Exception e) {
			//noinspection CallToPrintStackTrace
			e.printStackTrace();
			System.exit(1);
		}

		// Registered before its fields are, so that a field of this class's own type finds it
		serializer.setWriterReader(clss, this);
		sortAndAddFields(clss, serializer);
	}

	private void sortAndAddFields(Class clss, DataSerialization serializer) {
		// Superclass fields are added first, so they come before the class's own fields in the
		// stream.
		Class superClass = clss.getSuperclass();
		if (superClass != null) {
			sortAndAddFields(superClass, serializer);
		}

		Field[] fields = clss.getDeclaredFields();
		Arrays.sort(fields, fieldComparator);
		for (Field field : fields) {
			if (!field.isAccessible()) {
				field.setAccessible(true);
			}

			int modifiers = field.getModifiers();
			// Static and transient fields take no part in the stream.
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
				continue;
			}

			FieldInfo fieldInfo = new FieldInfo();
			for (Annotation annotation : field.getAnnotations()) {
				if (annotation.annotationType() == Types.class) {
					fieldInfo.types = ((Types) annotation).getTypes();
				} else if (annotation.annotationType() == CanBeNull.class) {
					fieldInfo.canBeNull = true;
				} else if (annotation.annotationType() == CanBeDifferentType.class) {
					fieldInfo.canBeDifferentType = true;
				}
			}

			fieldInfo.field = field;
			// A field of a type not seen yet builds and caches that type's writer-reader now,
			// recursively.
			fieldInfo.writerReader = serializer.getWriterReader(field.getType());
			fieldInfos.add(fieldInfo);
		}
	}

	@Override
	public void write(DataSerialization serialization, DataOutput stream, Object object) throws Exception {
		for (FieldInfo fieldInfo : fieldInfos) {
			Object fieldObject = fieldInfo.field.get(object);
			WriterReader writerReader = fieldInfo.writerReader;

			// The flag byte is written only for annotated fields, so writer and reader must agree
			// on the annotations.
			if (fieldInfo.canBeNull || fieldInfo.canBeDifferentType) {
				byte bitmask = 0;
				boolean differentType = false;
				if (fieldInfo.canBeNull && fieldObject == null) {
					bitmask = FIELD_NULL;
				} else if (fieldInfo.canBeDifferentType && fieldObject.getClass() != fieldInfo.field.getType()) {
					bitmask |= FIELD_DIFFERENT_TYPE;
					differentType = true;
				}
				stream.writeByte(bitmask);
				if (differentType) {
					// Class.getName is written because the reader resolves it with Class.forName.
					stream.writeUTF(fieldObject.getClass().getName());
					writerReader = serialization.getWriterReader(fieldObject.getClass());
				}
			}

			// A null value writes no bytes after its flag.
			if (fieldObject != null) {
				writerReader.write(serialization, stream, fieldObject);
			}
		}
	}

	@Override
	public Object readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
		Object object = noArgConstructor.newInstance();
		// The fields take their types from their own lists, so they add nothing to the enclosing count
		int typeCounter = serialization.getTypeCounter();
		for (FieldInfo fieldInfo : fieldInfos) {
			WriterReader writerReader = fieldInfo.writerReader;

			boolean isNull = false;
			if (fieldInfo.canBeNull || fieldInfo.canBeDifferentType) {
				byte bitmask = stream.readByte();
				if (fieldInfo.canBeNull && (bitmask & FIELD_NULL) > 0) {
					isNull = true;
				} else if (fieldInfo.canBeDifferentType && (bitmask & FIELD_DIFFERENT_TYPE) > 0) {
					writerReader = serialization.getWriterReader(Class.forName(stream.readUTF()));
				}
			}
			// A null field is left at the value the no-arg constructor gave it.
			if (isNull) continue;

			// A field's own @Types list starts at 0
			Object fieldObject = writerReader.read(serialization, stream, fieldInfo.types, 0);
			fieldInfo.field.set(object, fieldObject);
		}
		// Restoring the count makes the whole object count as zero entries of any enclosing type
		// list.
		serialization.setTypeCounter(typeCounter);
		return object;
	}

	public static class FieldInfo {
		public boolean canBeNull = false;
		public boolean canBeDifferentType = false;
		public Field field;
		public WriterReader writerReader;
		public Class[] types;
	}

	private static final FieldComparator fieldComparator = new FieldComparator();
}
