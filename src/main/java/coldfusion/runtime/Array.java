/*
 * A Vector-based array value that carries a fixed dimension of 1 to 3, plus static one-based
 * helper functions that work on any List. Append, insert, prepend and set require an element
 * stored into a multi-dimensional Array to be an Array exactly one dimension lower. Append,
 * insert, prepend and resize also pass values through CfJspPage._arrayAssign before storing them.
 * Sum, average, min, max, sort and the List join first require a one-dimensional list. The
 * overridden Vector mutators report each addition, removal or replacement they perform to an
 * optional memory tracker proxy.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The dimension is set by the constructors, except that copy assigns it directly after
 * construction. Plain Vector mutators never check it against the elements.
 */
public final class Array extends Vector implements MemoryTrackable
{
    /**
     * Copies the list recursively. A nested value that CFPage.IsArray accepts and that is not a
     * Java array is converted with Cast._Array and copied again, so nested lists get new Array
     * containers. Every other element, including Java arrays, is added as the same reference. The
     * result takes the dimension of src, which is 1 when src is not an Array.
     */
    static Array copy(List src)
    {
        Array result = new Array();
        result.dimension = dimensionOf(src);
        int count = src.size();
        int i = 0;
        for(; i < count;)
        {
            if(CFPage.IsArray(src.get(i)) && !src.get(i).getClass().isArray())
                result.addElement(copy(Cast._Array(src.get(i))));
            else
                result.addElement(src.get(i));
            i++;
        }

        return result;
    }

    static Array Duplicate(Array src)
        throws IllegalAccessException
    {
        return Duplicate(src, null);
    }

    /**
     * Registers src against dst in refCache before duplicating any element. ObjectDuplicator
     * receives the same map, so it can map a later reference to src onto dst. A null refCache
     * starts a fresh map for this top-level call.
     */
    static Array Duplicate(Array src, IdentityHashMap refCache)
        throws IllegalAccessException
    {
        Array dst = new Array(src.dimension);
        if(refCache == null)
            refCache = new IdentityHashMap();
        refCache.put(src, dst);
        for(int i = 0; i < src.size(); i++)
        {
            Object obj = src.elementAt(i);
            dst.addElement(ObjectDuplicator.duplicate(obj, refCache));
        }

        return dst;
    }

    public Array()
    {
        dimension = 1;
    }

    public Array(int d)
    {
        this(d, 10);
    }

    /**
     * Only dimensions 1, 2 and 3 are accepted. A value such as 0 or 4 throws
     * ArrayConstructorDimensionException after the Vector storage has already been allocated.
     */
    public Array(int d, int initialcapacity)
    {
        super(initialcapacity);
        if(d >= 1 && d <= 3)
        {
            dimension = d;
            return;
        } else
        {
            throw new ArrayConstructorDimensionException(d);
        }
    }

    public int getDimension()
    {
        return dimension;
    }

    /**
     * The depth check applies only when v is an Array of dimension 2 or 3. The appended value must
     * then be an Array one dimension lower, e.g. a 1-D Array for a 2-D target. A scalar or an
     * Array of the wrong depth throws ArrayGenericMultiDimException. Plain lists accept any value.
     */
    public static boolean ArrayAppend(List v, Object obj)
    {
        if(v instanceof Array)
        {
            Array a = (Array)v;
            if(a.getDimension() > 1)
            {
                if(!(obj instanceof Array))
                    throw new ArrayGenericMultiDimException();
                if(((Array)obj).getDimension() + 1 != a.getDimension())
                    throw new ArrayGenericMultiDimException();
            }
        }
        try
        {
            v.add(CfJspPage._arrayAssign(obj));
            return true;
        }
        catch(UnsupportedOperationException e)
        {
            throw new UnsupportedFunctionException("ArrayAppend", v.getClass().getName());
        }
    }

    /**
     * An empty list returns 0.0 instead of dividing by zero. Otherwise the sum comes from
     * ArraySum, which also rejects non-numeric elements, and is divided by the count through
     * BigDecimal. For example, [1,2,4] gives 7/3, about 2.333.
     */
    public static double ArrayAvg(List v)
    {
        int count = v.size();
        verifySingleDimension(v);
        if(v.size() == 0)
            return 0.0D;
        double arraySum = ArraySum(v);
        BigDecimal arraySumObj = new BigDecimal(arraySum);
        BigDecimal avgObj = CfJspPage._divideBD(arraySumObj, new BigDecimal((double) count));
        return avgObj.doubleValue();
    }

    public static boolean ArrayClear(List v)
    {
        v.clear();
        return true;
    }

    /**
     * Positions are one-based and valid from 1 to size. For a 3-element list, pos 3 removes index
     * 2, while pos 0 or 4 throws InvalidArrayIndexException.
     */
    public static boolean ArrayDeleteAt(List v, int pos)
    {
        if(pos <= 0 || pos > v.size())
        {
            throw new InvalidArrayIndexException(pos, v.size());
        } else
        {
            v.remove(pos - 1);
            return true;
        }
    }

    /**
     * The position must name an existing element (1..size), and the value goes in front of it. A
     * position one past the end is rejected here; adding at the end is ArrayAppend's job. The
     * depth rule matches ArrayAppend but uses dimensionOf, which treats a plain list as 1-D.
     */
    public static boolean ArrayInsertAt(List v, int pos, Object val)
    {
        if(pos <= 0 || pos > v.size())
            throw new InvalidArrayIndexException(pos, v.size());
        int listDimension = dimensionOf(v);
        if(listDimension > 1)
        {
            if(val instanceof Array)
            {
                Array valArray = (Array)val;
                if(valArray.getDimension() + 1 != listDimension)
                    throw new ArrayGenericMultiDimException();
            } else
            {
                throw new ArrayGenericMultiDimException();
            }
        }
        try
        {
            v.add(pos - 1, CfJspPage._arrayAssign(val));
            return true;
        }
        catch(UnsupportedOperationException e)
        {
            throw new UnsupportedFunctionException("ArrayInsertAt", v.getClass().getName());
        }
    }

    /**
     * Returns false for a null slot. A position outside 1..size throws instead of returning false.
     */
    public static boolean ArrayIsDefined(List v, int pos)
    {
        if(pos <= 0 || pos > v.size())
        {
            throw new InvalidArrayIndexException(pos, v.size());
        } else
        {
            Object o = v.get(pos - 1);
            return null != o;
        }
    }

    /**
     * A null list yields false, not true.
     */
    public static boolean ArrayIsEmpty(List v)
    {
        return v != null && v.size() == 0;
    }

    public static int ArrayLen(List array)
    {
        return array.size();
    }

    /**
     * The first element seeds max, so an empty list returns 0.0. Any exception while converting an
     * element becomes ValueNotNumericException, carrying that element's one-based position.
     */
    public static double ArrayMax(List v)
    {
        verifySingleDimension(v);
        double max = 0.0D;
        int vsize = v.size();
        for(int i = 0; i < vsize; i++)
            try
            {
                if(i == 0)
                {
                    max = Cast._double(v.get(i));
                } else
                {
                    double comp = Cast._double(v.get(i));
                    if(comp > max)
                        max = comp;
                }
            }
            catch(Exception e)
            {
                throw new ValueNotNumericException(i + 1);
            }

        return max;
    }

    /**
     * Mirrors ArrayMax. An empty list returns 0.0, and a non-convertible element is reported by
     * its one-based position.
     */
    public static double ArrayMin(List v)
    {
        verifySingleDimension(v);
        double min = 0.0D;
        int vsize = v.size();
        for(int i = 0; i < vsize; i++)
            try
            {
                if(i == 0)
                {
                    min = Cast._double(v.get(i));
                } else
                {
                    double comp = Cast._double(v.get(i));
                    if(comp < min)
                        min = comp;
                }
            }
            catch(Exception e)
            {
                throw new ValueNotNumericException(i + 1);
            }

        return min;
    }

    /**
     * Uses the same depth rule as ArrayAppend. The value is inserted at index 0, so every existing
     * element shifts up one position.
     */
    public static boolean ArrayPrepend(List v, Object val)
    {
        if(v instanceof Array)
        {
            Array a = (Array)v;
            if(a.getDimension() > 1)
            {
                if(!(val instanceof Array))
                    throw new ArrayGenericMultiDimException();
                if(((Array)val).getDimension() + 1 != a.getDimension())
                    throw new ArrayGenericMultiDimException();
            }
        }
        try
        {
            v.add(0, CfJspPage._arrayAssign(val));
            return true;
        }
        catch(UnsupportedOperationException e)
        {
            throw new UnsupportedFunctionException("ArrayPrepend", v.getClass().getName());
        }
    }

    /**
     * This helper only grows lists. Size must be at least 1, and a list that already has size or
     * more elements is returned unchanged, with no truncation.
     */
    public static boolean ArrayResize(List v, int size)
    {
        Object filler = null;
        if(size <= 0)
            throw new ArrayResizeException();
        if(v.size() >= size)
            return true;
        // A new slot holds null for an ArgumentList or a 1-D Array. For a multi-dimensional Array,
        // the filler is one empty Array one dimension lower, passed through _arrayAssign for each
        // slot. For example, growing a 2-D array from 1 to 3 adds two slots from a single empty
        // 1-D Array.
        if(v instanceof ArgumentList)
            filler = null;
        else
        if(((Array)v).getDimension() == 1)
        {
            filler = null;
        } else
        {
            int newdim = ((Array)v).getDimension() - 1;
            filler = new Array(newdim);
        }
        try
        {
            for(int i = v.size(); i < size; i++)
                v.add(CfJspPage._arrayAssign(filler));

            return true;
        }
        catch(UnsupportedOperationException e)
        {
            throw new UnsupportedFunctionException("ArrayResize", v.getClass().getName());
        }
    }

    /**
     * Fills one-based positions s through e inclusive with val, extending the list when e passes
     * its end. s equal to 0, or s greater than e, throws ArraySetRangeException. The depth rule is
     * the same as ArrayInsertAt.
     */
    public static boolean ArraySet(List v, int s, int e, Object val)
    {
        if(s > e || s == 0)
            throw new ArraySetRangeException(s, e);
        int dimension = dimensionOf(v);
        if(dimension > 1)
            if(val instanceof Array)
            {
                if(((Array)val).getDimension() + 1 != dimension)
                    throw new ArrayGenericMultiDimException();
            } else
            {
                throw new ArrayGenericMultiDimException();
            }
        try
        {
            // When the list is shorter than s, nulls are padded up to index s-2, so index s-1
            // becomes the next append. For example, with size 2 and s=5, nulls go to indices 2 and
            // 3, and the loop then writes indices 4 through e-1.
            if(v.size() < s)
                for(int i = v.size(); i < s - 1; i++)
                    v.add(null);

            boolean isValArray = val instanceof Array;
            for(int i = s - 1; i < e; i++)
            {
                // An Array value is copied separately for each slot, so filled positions don't
                // share one nested Array. Other values are stored as the same reference in every
                // slot.
                Object obj = isValArray ? copy((Array)val) : val;
                if(i < v.size())
                    v.set(i, obj);
                else
                    v.add(obj);
            }

            return true;
        }
        catch(UnsupportedOperationException exp)
        {
            throw new UnsupportedFunctionException("ArraySet", v.getClass().getName());
        }
    }

    /**
     * The sort type selects both the validation and the comparator. Empty or "text" sorts
     * case-sensitively by string form, "textnocase" ignores case, and "numeric" compares as
     * doubles and also admits numeric dates. Each element is validated before sorting, and the
     * first bad one throws with its one-based position.
     */
    public static boolean ArraySort(List v, String sort_type, String sort_order)
    {
        verifySingleDimension(v);
        if(sort_type.equalsIgnoreCase("text") || sort_type.length() == 0)
        {
            int vsize = v.size();
            for(int i = 0; i < vsize; i++)
                if(!CFPage.IsSimpleValue(v.get(i)))
                    throw new ArraySortSimpleValueException(i + 1);

            Collections.sort(v, new MyStringCompare());
        } else
        if(sort_type.equalsIgnoreCase("numeric"))
        {
            int vsize = v.size();
            for(int i = 0; i < vsize; i++)
                if(!CFPage.IsNumeric(v.get(i)) && !CFPage.IsNumericDate(v.get(i)))
                {
                    throw new ValueNotNumericException(i + 1);
                }

            Collections.sort(v, new NumberCompare());
        } else
        if(sort_type.equalsIgnoreCase("textnocase"))
        {
            int vsize = v.size();
            for(int i = 0; i < vsize; i++)
                if(!CFPage.IsSimpleValue(v.get(i)))
                    throw new ArraySortSimpleValueException(i + 1);

            Collections.sort(v, new MyStringCompare(false));
        } else
        {
            throw new InvalidSortTypeException(sort_type);
        }
        // The order is checked only after sorting, and an empty order means ascending. Descending
        // is produced by reversing the ascending result. An unrecognized order throws while the
        // list is already sorted ascending.
        if(sort_order.length() == 0)
            sort_order = "asc";
        if(!sort_order.equalsIgnoreCase("desc") && !sort_order.equalsIgnoreCase("asc"))
            throw new InvalidSortOrderException(sort_order);
        if(sort_order.equalsIgnoreCase("desc"))
            Collections.reverse(v);
        return true;
    }

    /**
     * Each element is converted to double, then added as an exact BigDecimal, so no rounding
     * builds up between additions. The total is rounded to double once at the end. An empty list
     * gives 0.0, and a non-convertible element throws with its one-based position.
     */
    public static double ArraySum(List v)
    {
        double sum = 0.0D;
        verifySingleDimension(v);
        int vsize = v.size();
        BigDecimal result = new BigDecimal(sum);
        int i = 0;
        do
        {
            if(i >= vsize)
                break;
            try
            {
                result = result.add(new BigDecimal(Cast._double(v.get(i))));
            }
            catch(Exception e)
            {
                throw new ValueNotNumericException(i + 1);
            }
            i++;
        } while(true);
        return result.doubleValue();
    }

    public static boolean ArraySwap(List array, int position1, int position2)
    {
        // Positions are converted to zero-based before the checks. The exception converts them
        // back, so it reports the position the caller passed.
        position1--;
        position2--;
        if(position1 >= array.size())
            throw new ArraySwapRangeException(position1 + 1, array.size());
        if(position2 >= array.size())
            throw new ArraySwapRangeException(position2 + 1, array.size());
        // The first value is saved before the first set overwrites it.
        Object temp = array.get(position1);
        try
        {
            array.set(position1, array.get(position2));
            array.set(position2, temp);
            return true;
        }
        catch(UnsupportedOperationException e)
        {
            throw new UnsupportedFunctionException("ArraySwap", array.getClass().getName());
        }
    }

    /**
     * Joins the string forms of the elements with the delimiter between them, with none leading or
     * trailing. For example, ["a","b","c"] joined with "," gives "a,b,c", and an empty list gives
     * "". A one-dimensional list is required.
     */
    public static String ArrayToList(List a, String delimiter)
    {
        verifySingleDimension(a);
        StringBuffer str = new StringBuffer();
        int asize = a.size();
        for(int i = 0; i < asize; i++)
        {
            if(i != 0)
                str.append(delimiter);
            str.append(Cast._String(a.get(i)));
        }

        return str.toString();
    }

    /**
     * Performs the same join for any Collection in iteration order, without the dimension check.
     * The started flag suppresses the delimiter before the first element. A List argument
     * statically selects the List overload instead.
     */
    public static String ArrayToList(Collection col, String delimiter)
    {
        StringBuffer str = new StringBuffer();
        Iterator iterator = col.iterator();
        boolean started = false;
        do
        {
            if(!iterator.hasNext())
                break;
            if(started)
                str.append(delimiter);
            str.append(Cast._String(iterator.next()));
            started = true;
        } while(true);
        return str.toString();
    }

    /**
     * For a multi-dimensional Array target, the element's dimensionOf value must equal the
     * target's dimension minus 1; dimensionOf gives 0 for non-lists and 1 for plain lists. A
     * mismatched 3-D element throws ArrayAssignmentDimensionException, and any other mismatch
     * throws ArrayAssignmentInvalidScalarException. For example, a plain List stored into a 3-D
     * Array gives 1 instead of 2, so the scalar exception is thrown.
     */
    public static void checkArrayAssignmentDimensionality(Object target, Object element)
    {
        if(target instanceof Array)
        {
            int targetDimension = dimensionOf(target);
            if(targetDimension > 1)
            {
                int elementDimension = dimensionOf(element);
                if(elementDimension != targetDimension - 1)
                    if(elementDimension == 3)
                        throw new ArrayAssignmentDimensionException(element, elementDimension);
                    else
                        throw new ArrayAssignmentInvalidScalarException(element);
            }
        }
    }

    public static void verifySingleDimension(List a)
    {
        if(dimensionOf(a) != 1)
            throw new ArrayNotOneDimensionException();
        else
            return;
    }

    public static int dimensionOf(List list)
    {
        if(list instanceof Array)
            return ((Array)list).getDimension();
        else
            return 1;
    }

    /**
     * Unlike the List overload, a non-list value, including null, gives 0.
     */
    public static int dimensionOf(Object x)
    {
        if(x instanceof Array)
            return ((Array)x).getDimension();
        if(x instanceof List)
            return 1;
        else
            return 0;
    }

    public int getScopeType()
    {
        return -1;
    }

    public MemoryTrackerProxy getMemoryTrackerProxy()
    {
        return mtProxy;
    }

    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp)
    {
        mtProxy = mtp;
    }

    public Iterator valuesIterator()
    {
        return iterator();
    }

    /**
     * Each tracking override runs the Vector operation first and notifies the proxy afterwards. An
     * exception from Vector, such as a bad index, therefore leaves the tracker untouched.
     */
    public synchronized boolean add(Object o)
    {
        boolean ret = super.add(o);
        if(mtProxy != null)
            mtProxy.onAddObject(o);
        return ret;
    }

    public synchronized boolean addAll(Collection c)
    {
        boolean ret = super.addAll(c);
        if(mtProxy != null)
            mtProxy.onAddCollection(c);
        return ret;
    }

    public synchronized boolean addAll(int i, Collection c)
    {
        boolean ret = super.addAll(i, c);
        if(mtProxy != null)
            mtProxy.onAddCollection(c);
        return ret;
    }

    public synchronized void addElement(Object o)
    {
        super.addElement(o);
        if(mtProxy != null)
            mtProxy.onAddObject(o);
    }

    public synchronized void insertElementAt(Object o, int i)
    {
        super.insertElementAt(o, i);
        if(mtProxy != null)
            mtProxy.onAddObject(o);
    }

    /**
     * A removed null element is not reported to the proxy, whereas removeElementAt reports
     * whatever it removes.
     */
    public synchronized Object remove(int i)
    {
        Object o = super.remove(i);
        if(o != null && mtProxy != null)
            mtProxy.onRemoveObject(o);
        return o;
    }

    public synchronized void removeAllElements()
    {
        // Clearing calls resetMemory once instead of reporting each removed element.
        super.removeAllElements();
        if(mtProxy != null)
            mtProxy.resetMemory();
    }

    public synchronized void removeElementAt(int i)
    {
        // The element is read before removal so the proxy can be told which object left.
        Object o = elementAt(i);
        super.removeElementAt(i);
        if(mtProxy != null)
            mtProxy.onRemoveObject(o);
    }

    /**
     * The proxy receives both the incoming and the displaced value so it can account for the swap.
     */
    public synchronized Object set(int i, Object newVal)
    {
        Object oldVal = super.set(i, newVal);
        if(mtProxy != null)
            mtProxy.onReplace(newVal, oldVal);
        return oldVal;
    }

    public synchronized void setElementAt(Object newVal, int i)
    {
        Object oldVal = elementAt(i);
        super.setElementAt(newVal, i);
        if(mtProxy != null)
            mtProxy.onReplace(newVal, oldVal);
    }

    /**
     * Declared nesting depth, 1 to 3, which the static helpers check elements against.
     */
    private int dimension;
    /**
     * Stays null until setMemoryTrackerProxy is called, and every notification is skipped while it
     * is null.
     */
    private MemoryTrackerProxy mtProxy;

    /**
     * Compares elements by their Cast._String form. The no-argument constructor is case-sensitive,
     * which puts "B" before "a"; passing false uses compareToIgnoreCase, which puts "a" before
     * "B".
     */
    private static class MyStringCompare
        implements Comparator
    {

        public int compare(Object a, Object b)
        {
            String sa = Cast._String(a);
            String sb = Cast._String(b);
            if(!CaseSensitive)
                return sa.compareToIgnoreCase(sb);
            else
                return sa.compareTo(sb);
        }

        private boolean CaseSensitive;

        public MyStringCompare()
        {
            CaseSensitive = true;
        }

        public MyStringCompare(boolean b)
        {
            CaseSensitive = b;
        }
    }

    private static class NumberCompare
        implements Comparator
    {

        /**
         * Orders by double value. A NumberFormatException during conversion makes the pair compare
         * equal instead of aborting the sort.
         */
        public int compare(Object a, Object b)
        {
            try
            {
                double da = Cast._double(a);
                double db = Cast._double(b);
                if(da < db)
                    return -1;
                return !(da > db) ? 0 : 1;
            }
            catch(NumberFormatException nfe)
            {
                return 0;
            }
        }

        /**
         * Any two NumberCompare instances count as equal, since none holds state.
         */
        public boolean equals(Object c)
        {
            return c instanceof NumberCompare;
        }
    }


    /**
     * Thrown when the mismatching element is itself three-dimensional. It keeps that dimension
     * alongside the inherited element class name.
     */
    public static class ArrayAssignmentDimensionException extends ArrayAssignmentInvalidScalarException
    {

        public int elementDimension;

        public ArrayAssignmentDimensionException(Object element, int elementDimension)
        {
            super(element);
            this.elementDimension = elementDimension;
        }
    }


    public static class ArrayAssignmentInvalidScalarException extends ExpressionException
    {

        public String elementType;

        /**
         * The element must be non-null, because its class name is read here.
         */
        public ArrayAssignmentInvalidScalarException(Object element)
        {
            elementType = element.getClass().getName();
        }
    }

}
