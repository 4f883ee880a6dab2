/*
 * Maps short keys to growable short lists and, optionally, one object each, keeping the keys
 * sorted ascending in keys[0..size) so every lookup is a binary search. valueLists and objects are
 * parallel arrays sharing each key's index, and either is null when the constructor flags leave it
 * out; slots past size hold Short.MIN_VALUE. Inserts shift later entries right and removals shift
 * them left in all the arrays together, and capacity grows by growth slots at a time. Every search
 * writes into the shared searchResult: a first cell of 0 marks a hit and −1 a miss, and the second
 * holds the index or insertion point.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ShortKeyMap
{

  /**
   * Slots added to a value list per appended value; at 1, each list is exactly as long as its
   * contents.
   */
  private int step = 1;   
  public int size = 0;   
  
  public short[] keys = null;   
  public short[][] valueLists = null; 
  public Object[] objects = null;

  /**
   * Capacity added each time keys fills up; every constructor shown passes 5.
   */
  public int growth = 5;
  
  /**
   * Overwritten by each lookup, so its contents must be read before the next call.
   */
  public int[] searchResult = new int[2]; 

  /**
   * When false, appendValue ignores a value already listed and addValues ignores a run already
   * present.
   */
  public boolean allowDuplicates = false;

  // Constructors 
  public ShortKeyMap()
  {
    this(1, 5, true, true);
  }
  
  public ShortKeyMap(boolean containsValues, boolean containsObjects)
  {
    this(1, 5, containsValues, containsObjects);
  }
  
  private ShortKeyMap(int initialSize, boolean containsValues, boolean containsObjects)
  {
    this(initialSize, 5, containsValues, containsObjects);
  }
  
  /**
   * A non-positive initial size becomes 1; keys start filled with Short.MIN_VALUE, the marker
   * keysWithValue stops at.
   */
  private ShortKeyMap(int initialSize, int growth, boolean containsValues, boolean containsObjects)
  {
    this.growth = growth;
    
    if(initialSize <= 0)
    {
      initialSize = 1;
    }
    
    if(containsValues)
    {
      valueLists = new short[initialSize][];
    }
    
    if(containsObjects)
    {
      objects = new Object[initialSize];
    }
    
    keys = new short[initialSize];
    fill(keys, Short.MIN_VALUE, 0, initialSize - 1);
  }
  
  /**
   * Returns the key's index, inserting the key first when absent, so the index is never -1.
   * Passing Short.MIN_VALUE as value finds or inserts the key without adding a value.
   */
  public final int lookupOrInsert(short key, short value)
	{
		int index = findIndex(key);

    // Insert the value
		if(value != Short.MIN_VALUE)
		{
			appendValue(index, value);
		}
		
		return index;
	}
	
	/**
	 * Appends the whole values array to the key's list, inserting the key when absent. With
	 * duplicates off, a run already present leaves the list unchanged: list [1,2,3] with values
	 * [2,3] stays as it is, while [3,2] gives [1,2,3,3,2]. A key inserted by this call is removed
	 * again when nothing was appended. Needs valueLists.
	 */
	public final int addValues(short key, short[] values)
	{
	  binarySearch(keys, size, key, searchResult);
	  
	  int result = -1; 
	  boolean reload = false;
	  
	  if(searchResult[0] == 0)
	  {
	    result = searchResult[1];
	  }
	  
	  if(result == -1)
	  {
	    result = findIndex(key);
	    reload = true;
	  }
	  
	  if(result != -1)
	  {
  		short[] list = valueLists[result];
  		short[] newList = null;
  		int length = values.length;
  		boolean changed = false;
  
  		if(list == null)
  		{
  			newList = new short[length];
  			System.arraycopy(values, 0, newList, 0, length);
  			changed = true;
  		}
  		else if(allowDuplicates || indexOfSubarray(list, values) == -1) 
  		{
  			int listLength = list.length;
  			newList = new short[listLength + length];
  			System.arraycopy(list, 0, newList, 0, listLength);
  			System.arraycopy(values, 0, newList, listLength, length);
  			changed = true;
  		}
  		
  		if(changed)
  		{
  		  valueLists[result] = newList;
  		}
  		else if(reload)
  		{
  		  removeKey(key);
  		}
  	}
  	
  	return result;
	}
	
	/**
	 * Stores obj under the key, inserting the key when absent and replacing any earlier object;
	 * needs the objects array.
	 */
	public final int putObject(short key, Object obj)
	{
		int index = findIndex(key);
    setObjectAt(index, obj);
		return index;
	}
	
	// Util
	private final int findIndex(short key)
	{
	  binarySearch(keys, size, key, searchResult);
	  int index = -1;
	  switch(searchResult[0])
	  {
  	  case 0:
  	    index = searchResult[1];
  	    break;
  	    
  	  case -1:
  	    index = insertAt(key, searchResult[1]);
  	    break;
	  }
	  return index;
	}
	
	/**
	 * Adds each missing key with no list or object; existing keys are skipped, and a repeat within
	 * the argument is found by the search after its first insertion.
	 */
	public final void insertKeys(short[] keys)
	{
	  if(keys != null)
    {
      for(int t=0,length=keys.length ; t < length ; t++)
      {
        binarySearch(this.keys, size, keys[t], searchResult);
        switch(searchResult[0])
        {
          case -1:
            insertAt(keys[t], searchResult[1]);
            break;
        }
      }
    }
	}
	
	private final void setObjectAt(int index, Object obj)
	{
  	if(index != -1)
  	{
  	  objects[index] = obj;
		}
	}
	
	/**
	 * Copies the list into a new array one step longer and puts value in the last slot, so an
	 * appended list is replaced rather than grown in place. With duplicates off, an existing value
	 * returns early and the list stays as it was.
	 */
	private final void appendValue(int index, short value)
	{
    if(index != -1)
    {
      short[] result, list = valueLists[index];

      if(list == null) 
      {
        result = new short[step];
      }
      else 
      {
        int length = list.length;

        if(!allowDuplicates)
        {
          for(int t=0 ; t < length ; t++)
          {
            if(list[t] == value) 
            {
              return;
            }
          }
        }

        result = new short[length + step];
        System.arraycopy(list, 0, result, 0, list.length);
      }

      valueLists[index] = result;
      result[result.length - 1] = value;
    }
	}

	/**
	 * Grows first when full, because the shift writes one slot past the current last entry; then
	 * it moves entries from index onward one place right in every parallel array and clears the
	 * new slot's list and object.
	 */
	private final int insertAt(short key, int index)
	{
	  if(keys.length == size)
    {
      grow();
    }

  	System.arraycopy(keys, index, keys, index + 1, size - index);
  	if(valueLists != null) 
  	{
  	  System.arraycopy(valueLists, index, valueLists, index + 1, size - index);
  		valueLists[index] = null;
  	}
  	if(objects != null) 
  	{
  		System.arraycopy(objects, index, objects, index + 1, size - index);
  		objects[index] = null;
  	}
    keys[index] = key;
	  size++;
	  return index;
	}

  /**
   * Called only when keys is full, so size equals the old capacity; the new key slots receive
   * Short.MIN_VALUE.
   */
  private final void grow()
  {
    int tempSize = size + growth;

    short[] tempKeys = new short[tempSize];
    System.arraycopy(keys, 0, tempKeys, 0, size);
    keys = tempKeys;
    fill(keys, Short.MIN_VALUE, size, tempSize - 1);

    if(valueLists != null)
    {
      short[][] tempValueLists = new short[tempSize][];
      System.arraycopy(valueLists, 0, tempValueLists, 0, size);
      valueLists = tempValueLists;
    }

    if(objects != null)
    {
      Object[] tempObjects = new Object[tempSize];
      System.arraycopy(objects, 0, tempObjects, 0, size);
      objects = tempObjects;
    }
  }

	// Get
	public final short[] getValues(short key)
	{
	  // Returns the stored array itself, not a copy, so writing into it changes the map; the
	  // result is null when the key is missing or has no list.
	  short[] result = null;
	  
	  binarySearch(keys, size, key, searchResult);
    if(searchResult[0] == 0)
    {
      result = valueLists[searchResult[1]];
    }
    
		return result;
	}
	
	public final boolean containsKey(short key)
	{
    binarySearch(keys, size, key, searchResult);
    if(searchResult[0] == 0)
    {
      return true;
    }
    return false;
	}
	
	public final Object getObject(short key)
	{
  	Object result = null;
  	
  	binarySearch(keys, size, key, searchResult);
  	int index = -1;
  	if(searchResult[0] == 0)
  	{
  	  index = searchResult[1];
  	}
  	if(index != -1)
  	{
  	  result = objects[index];
  	}
  	
  	return result;
  }
	
	// Remove
	public final int removeKey(short key)
	{
	  // A missing key yields -1, which removeAt ignores, so the map stays unchanged.
	  binarySearch(keys, size, key, searchResult);
    int result = -1;
    if(searchResult[0] == 0)
    {
      result = searchResult[1];
    }
    
		removeAt(result);
		
		return result;
	}
	
	/**
	 * Removes the first occurrence of value from the key's list and returns the key's index, or -1
	 * when the key, its list or the value is missing. Removing the last remaining value deletes
	 * the key unless it holds an object, in which case only the list is dropped.
	 */
	public final int removeValue(short key, short value)
	{
		int result = -1;
		
		binarySearch(keys, size, key, searchResult);
		int index = -1;
	  if(searchResult[0] == 0)
	  {
	    index = searchResult[1];
	  }

		if(index != -1 && valueLists[index] != null)
		{
			short[] list = valueLists[index], tempList;
			int listLength = list.length;
			int tempLength = listLength - 1;
			
			for(int t=0 ; t < listLength ; t++)
			{
				if(list[t] == value)
				{
					result = index;
					
					if(list.length == 1)
					{
						// There is no more value list, we can safely remove the key
						if(objects == null || objects[index] == null)
						{
							removeAt(index);
						}
						// If the key contains an object, we should not remove the key
						else
						{
						  valueLists[index] = null;
						}
					}
					else
					{
						// We should remove the deleted value from the list
						tempList = new short[tempLength];
						// Copies around position t; removing 7 from [4,7,9] (t = 1) gives [4,9].
						if(t == 0)
						{
							System.arraycopy(list, 1, tempList, 0, tempLength);
						}
						else if(t == tempLength)
						{
							System.arraycopy(list, 0, tempList, 0, tempLength);
						}
						else
						{
							System.arraycopy(list, 0, tempList, 0, t);
							System.arraycopy(list, t + 1, tempList, t, tempLength - t);
						}
						valueLists[index] = tempList;
					}
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Removes the first contiguous run equal to values: for [1,2,3,4] and [2,3] the run starts at
	 * 1 and the list becomes [1,4]. The key's index is returned even when no run matched.
	 */
	public final int removeValues(short key, short[] values)
  {
    binarySearch(keys, size, key, searchResult);
  
    int result = -1;
    if(searchResult[0] == 0)
    {
      result = searchResult[1];
    }

    if(result != -1 && valueLists[result] != null)
    {
  		short[] list = valueLists[result];
  		
  		int listLength = list.length;
  		int valuesLength = values.length;
  		
  		int index;
  		
  		if((index = indexOfSubarray(list, values)) != -1)
  		{
  		  short[] newList = null;
  		  int newLength = listLength - valuesLength;
  		  
  		  if(index == 0)
  		  {
  		    // A run covering the whole list leaves newList null, so the key is removed or keeps
  		    // only its object.
  		    if(newLength != 0)
    		  {
      		  newList = new short[newLength];
      			System.arraycopy(list, valuesLength, newList, 0, newLength);
    		  }
  		  }
  		  else if(index + valuesLength == listLength)
  		  {
  			  newList = new short[newLength];
  			  System.arraycopy(list, 0, newList, 0, index);
  		  }
  		  else
  		  {
  			  newList = new short[newLength];
  			  System.arraycopy(list, 0, newList, 0, index);
  			  System.arraycopy(list, index + valuesLength, newList, index, listLength - index - valuesLength);
  		  }
  		  if(newList != null)
  		  {
    		  valueLists[result] = newList;
  		  }
  		  else if(objects == null || objects[result] == null)
  		  {
  			  removeKey(key);
  		  }
  		  else
  		  {
  		    // The key keeps its object but no longer has a value list
  		    valueLists[result] = null;
  		  }
  		}
    }

    return result;
  }
	
	/**
	 * Scans every start position until all elements match; an empty subArray matches at 0, and one
	 * longer than a gives -1.
	 */
	private static int indexOfSubarray(short[] a, short[] subArray)
  {
    int aLength = a.length;
    int subArrayLength = subArray.length;
    
    boolean found;
    
    for(int t=0 ; aLength - t >= subArrayLength ; t++)
    {
      found = true;
      
      for(int t2=0 ; t2 < subArrayLength ; t2++)
      {
        if(a[t + t2] != subArray[t2])
        {
          found = false;
          break;
        }
      }
      
      if(found)
      {
        return t;
      }
    }
    
    return -1;
  }
	
	/**
	 * Needs the objects array; returns the index the key had, even when the key was then removed.
	 */
	public final int removeObject(short key)
	{
    binarySearch(keys, size, key, searchResult);
    
    int result = -1;
    if(searchResult[0] == 0)
    {
      result = searchResult[1];
    }
    
		if(result != -1)
		{
			objects[result] = null;
			
			// The key holds no value list either, so the key itself is removed
			if(valueLists == null || valueLists[result] == null)
			{
				removeKey(key);
			}
		}
		
		return result;
	}
	
	/**
	 * Clears every object equal to obj by equals and removes keys left with neither list nor
	 * object; returns the index of the last match as it stood when found, or -1.
	 */
	public final int removeByObject(Object obj)
	{
	  int result = -1;
	  
	  for(int t=0 ; t < size ; t++)
	  {
	    if(objects[t] != null && objects[t].equals(obj))
	    {
	      result = t;
	      objects[result] = null;
	      
	      if(valueLists == null || valueLists[result] == null)
	  		{
	  			removeAt(result);
	  			// The next entry has moved into this index, so it is checked again
	  			t--;
	  		}
	    }
	  }
	  return result;
	}
	
	/**
	 * Collects the matching keys first, because removeValue can delete keys and shift indices
	 * during the pass; returns how many keys held the value.
	 */
	public final int removeFromAll(short value)
	{
	  short[] keysWithValue = keysWithValue(value);
	  int length = keysWithValue == null ? 0 : keysWithValue.length;
	  
	  for(int t=0 ; t < length ; t++)
	  {
	    removeValue(keysWithValue[t], value);
	  }
	  return length;
	}
	
	/**
	 * Shifts entries after index one place left in each array, then resets the old last slot to
	 * Short.MIN_VALUE and null so slots past size stay marked empty.
	 */
	private final void removeAt(int index)
	{
		if(index != -1)
		{
			// Release the value list and object stored at the index
			if(valueLists != null)
			{
				valueLists[index] = null;
			}
			if(objects != null) 
			{
				objects[index] = null;
			}

			int toMove = size - index - 1;
			// Keys
			int indexOfLast = (size - 1); 
			for(int t=index ; t <  index + toMove ; t++) 
			{
				keys[t] = keys[t + 1];
			}
			
			keys[indexOfLast] = Short.MIN_VALUE;
			
			// Value lists
			if(valueLists != null)
			{
				for(int t=index ; t < index + toMove ; t++) 
				{
					valueLists[t] = valueLists[t + 1];
				}
			}
			
			// Objects
			if(objects != null)
			{
				for(int t=index ; t < index + toMove ; t++) 
				{
					objects[t] = objects[t + 1];
				}
			}
			
			// Release the deleted reference
			if(valueLists != null)
			{
				valueLists[indexOfLast] = null;
			}
			if(objects != null) 
			{
				objects[indexOfLast] = null;
			}

			size--;
		}
	}

	/**
	 * Runs two passes: the first counts keys whose list contains value, scanning until the first
	 * Short.MIN_VALUE key, and the second fills an array of exactly that size. Returns null when
	 * no key holds the value.
	 */
	private short[] keysWithValue(short value)
	{
	  short[] result = null;
		int capacity = valueLists.length;
		boolean validKey;
		int holderLength = 0;
	
		for(int t=0 ; t < capacity && keys[t] != Short.MIN_VALUE ; t++)
		{
			short[] list;
			if((list = valueLists[t]) != null)
			{
				validKey = false;
				for(int t2=0 ; t2 < list.length ; t2++)
				{
					if(list[t2] == value)
					{
						validKey = true;
						break;
					}
				}
				if(validKey)
				{
					holderLength++;
				}
			}
		}
			
		if(holderLength > 0)
		{
			int index = 0;
			result = new short[holderLength];
			
			for (int t = 0; t < capacity; t++) 
			{
				if(keys[t] != Short.MIN_VALUE)
				{
					short[] list;
					if((list = valueLists[t]) != null)
					{
						boolean isKey = false;
						for(int t2=0 ; t2 < list.length ; t2++)
						{
							if(list[t2] == value)
							{
								isKey = true;
								break;
							}
						}
						if(isKey)
						{
							result[index] = keys[t];
							index++;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Marks each used slot empty and drops its list and object; capacity is kept, and the returned
	 * count equals the old size.
	 */
	public final int clear()
	{
		int result = 0;
		for(int t=0 ; t < size ; t++)
		{
			keys[t] = Short.MIN_VALUE;
			result++;
		}
		
		// Release the deleted references
		if(valueLists != null)
		{
			for(int t=0 ; t < size ; t++)
			{
				valueLists[t] = null;
			}
		}
		
		if(objects != null)
		{
			for(int t=0 ; t < size ; t++)
			{
				objects[t] = null;
			}
		}
		
		size = 0;
		return result;
	}
	
	// Utils
  private static void binarySearch(short[] list, int size, short key, int[] result)
  {
    /* limit to search for the key value within the list : low to high */
    int lo = 0;
    // Searches list[0..size); an empty range starts hi at -1, so the result is a miss at 0.
    int hi = size - 1;

    while(lo <= hi)
    {
      /* "key" is from the center element of the same list */
      /* of the low key to the high key */
      final int index = lo + hi >> 1;
      /* If "key" is less than the middle key */
      /* search for the lower list(low to center) */
      if(list[index] == key)
      {
        result[0] = 0;
        result[1] = index;
        return;
      }
      else if(list[index] > key)
      {
        hi = index - 1;
      }
      /* If "key" is greater than the middle key */
      /* search for the top list(center to top) */
      else
      {
        lo = index + 1;
      }
    }

    // On a miss lo is the insertion point that keeps keys sorted; searching [2,5,9] for 6 ends
    // with lo = 2.
    result[0] = -1;
    result[1] = lo;

    return;
  }

	/**
	 * Both start and end are inclusive.
	 */
	private static void fill(short [] list, short value, int start, int end)
  {
    for(int index = start ; index <= end ; index++)
    {
      list[index] = value;
    }
  }

	// Read
  public final void readFrom(InputStream input) throws IOException
  {
    // Reads a short entry count, then for each entry a short key, a short list length and that
    // many short values, each added with lookupOrInsert. An entry of length 0 adds no key,
    // Short.MIN_VALUE values are skipped, duplicates follow allowDuplicates, and keys may arrive
    // in any order since each insert keeps them sorted.
    DataInputStream data = new DataInputStream(input); 
    short size = data.readShort();
    short value;
    short listSize;

    for(short t=0,key,t2 ; t < size ; t++)
    {
      key = data.readShort();
      listSize = data.readShort();
      for(t2=0 ; t2 < listSize ; t2++)
      {
        value = data.readShort();
        lookupOrInsert(key, value);
      }
    }
  }

}
