/*
 * Benchmarks DataSerialization against Java object streams by writing ITERATIONS Foo objects into
 * an in-memory buffer and reading them back, printing elapsed milliseconds and byte counts. main
 * calls run, which times each library's write loop and then its read loop over a copy of the bytes
 * just written. The one WriterReader fetched for Foo is passed to both the write and read calls of
 * DataSerialization.
 */
package tests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import serialization.DataSerialization;
import serialization.annotations.CanBeNull;
import serialization.annotations.Types;
import serialization.writerreaders.WriterReader;

public class Test {
	static final int ITERATIONS = 100000;

	private static enum Enummy {
		peep,
		bleep
	}

	static DataSerialization serializer = new DataSerialization(
		   false
	);

	public static void main (String[] args) {
		Class c = Foo.class;
		c = Enummy.class;
		run();
	}

	// Compares DataSerialization against standard Java object streams for writing and reading speed.
	private static void run () {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			long time = System.currentTimeMillis();
			// The lookup happens after the clock starts, so its cost is counted in the writing
			// time.
			WriterReader writerReader = serializer.getWriterReader(Foo.class);
			for (int i = 0; i < ITERATIONS; i++) {
				serializer.write(dos, new Foo(0), writerReader);
			}
			time = System.currentTimeMillis() - time;
			System.out.println("DataSerialization writing time: " + time + ", bytes: " + baos.size());

			// Reads from a snapshot of the buffer; objects returned by read are discarded, since
			// only timing matters.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
			time = System.currentTimeMillis();
			for (int i = 0; i < ITERATIONS; i++) {
				serializer.read(dis, Foo.class, writerReader);
			}
			time = System.currentTimeMillis() - time;
			System.out.println("DataSerialization reading time: " + time);

			System.out.println();
			
			// A fresh buffer keeps the object-stream byte count separate from the first result.
			baos = new ByteArrayOutputStream();
			// The constructor writes a stream header at once, so it is included in baos.size().
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			time = System.currentTimeMillis();
			for (int i = 0; i < ITERATIONS; i++) {
				oos.writeObject(new Foo(0));
			}
			time = System.currentTimeMillis() - time;
			System.out.println("ObjectOutputStream writing time: " + time + ", bytes: " + baos.size());

			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			time = System.currentTimeMillis();
			for (int i = 0; i < ITERATIONS; i++) {
				ois.readObject();
			}
			time = System.currentTimeMillis() - time;
			System.out.println("ObjectOutputStream reading time: " + time);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class Foo implements Serializable {
		/**
		 * The double is truncated to int, then narrowed to its low 8 bits, e.g. 300.7 gives 300,
		 * then 44.
		 */
		byte b = (byte)(Math.random() * 999999);
		char c = 'c';

		/**
		 * The annotation lists String and Integer, in the same order as the map's key and value
		 * types.
		 */
		@Types(getTypes = {String.class, Integer.class})
		@CanBeNull
		HashMap<String, Integer> strings = new HashMap<>();

		public Foo(){}

		/**
		 * The argument is ignored; this constructor just gives the map one entry.
		 */
		public Foo (int fooble) {
			strings.put("sdf", 34);
		}
	}
}
