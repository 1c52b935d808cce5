package coldfusion.runtime;

import java.util.AbstractList;

/**
 * The ARGUMENTS of a UDF call seen as an array: position i (0-based here, 1-based in CFML) is
 * the i-th argument in call order. Changes go straight to the argument collection.
 */
public final class ArgumentList extends AbstractList {

    private final ArgumentCollection args;

    public ArgumentList(ArgumentCollection args) {
        this.args = args;
    }

    public Object get(int index) {
        if (index < 0 || index >= args.size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return args.get(index);
    }

    public int size() {
        return args.size();
    }

    public Object set(int index, Object value) {
        if (index < 0 || index >= args.size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return args.put(args.getKey(index), value);
    }

    public void add(int index, Object value) {
        if (index < 0 || index > args.size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        args.add(index, value);
        modCount++;
    }

    public Object remove(int index) {
        Object old = get(index);
        args.remove(index);
        modCount++;
        return old;
    }
}
