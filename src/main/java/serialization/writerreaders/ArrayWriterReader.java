/*
 * Writes an array as an int length and then each element through the writer-reader of the array's
 * declared component class, and reads it back into a new array of that component class.
 */
package serialization.writerreaders;

import java.io.DataInput;
import java.io.DataOutput;
import java.lang.reflect.Array;

import serialization.DataSerialization;

public class ArrayWriterReader extends WriterReader {
	private Class componentClass;
	private WriterReader componentWriterReader;

	public ArrayWriterReader(DataSerialization serialization, Class clss) {
		componentClass = clss.getComponentType();
		// Built eagerly, so creating the writer-reader for an array class also creates and caches
		// one for its component, e.g. int[][] leads to int[] and then int.
		componentWriterReader = serialization.getWriterReader(componentClass);
	}

	@Override
	public void write(DataSerialization serialization, DataOutput stream, Object object) throws Exception {
		int length = Array.getLength(object);
		stream.writeInt(length);
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				componentWriterReader.write(serialization, stream, Array.get(object, i));
			}
		}
	}

	@Override
	public Object readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
		int length = stream.readInt();
		Object arrayObject = Array.newInstance(componentClass, length);
		for (int i = 0; i < length; i++) {
			// The type list and offset pass through unchanged, so an array itself takes no entries
			// of the list.
			Array.set(arrayObject, i, componentWriterReader.read(serialization, stream, types, typeOffset));
		}
		return arrayObject;
	}
}
