package oracle.jdevimpl.profiler.snapshot;

import java.util.ArrayList;

/**
 * Factory service interface for producing various types of array and collection
 * objects. A factory class can implement this interface in order to produce
 * objects of the specified types.
 */
public interface TMaker<T> {
	T[] makeArray(int size);

	ArrayList<T> makeArrayList(int size);

	T[][] makeArrayArray(int size);
} // end interface TMaker
