/*
 * Base for the writer-readers; read wraps readInternal and records how far it moved the shared
 * type counter, kept in typesUsed until the next read on the same instance.
 */
package serialization.writerreaders;

import java.io.DataInput;
import java.io.DataOutput;

import serialization.DataSerialization;

public abstract class WriterReader<T> {
	private int typesUsed;
	public abstract void write(DataSerialization serialization, DataOutput stream, T object) throws Exception;

	public T read(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
		typesUsed = serialization.getTypeCounter();
		T object = readInternal(serialization, stream, types, typeOffset);
		typesUsed = serialization.getTypeCounter() - typesUsed;
		return object;
	}

	public abstract T readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception;
	public int typesUsed() {
		return typesUsed;
	}
}
