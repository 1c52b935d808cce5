package coldfusion.sql;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.sql.imq.rttExpr;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A query parameter: a value with the SQL type it is bound as. getMappingValue turns a value
 * into the Java type JDBC expects for a SQL type.
 */
public class Parameter implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Object value;
    private final int sqlType;
    private final int scale;
    private final boolean isNull;

    public Parameter(Object value, int sqlType)
    {
        this(value, sqlType, -1, value == null);
    }

    /** A negative scale means none was given. */
    public Parameter(Object value, int sqlType, int scale, boolean isNull)
    {
        this.value = value;
        this.sqlType = sqlType;
        this.scale = scale;
        this.isNull = isNull || value == null;
    }

    /** A parameter typed by name, such as "CF_SQL_INTEGER" or "VARCHAR". */
    public Parameter(Object value, String sqlTypeName)
    {
        this(value, rttExpr.getSqlType(sqlTypeName));
    }

    public Object getValue()
    {
        return value;
    }

    public int getSqlType()
    {
        return sqlType;
    }

    public int getScale()
    {
        return scale;
    }

    public boolean isNull()
    {
        return isNull;
    }

    /** The value as the Java type of the parameter's SQL type; decimals get the scale, if one was given. */
    public Object getMappedValue() throws SQLException
    {
        if (isNull)
            return null;
        Object mapped = getMappingValue(value, sqlType);
        if (scale >= 0 && mapped instanceof BigDecimal)
            mapped = ((BigDecimal) mapped).setScale(scale, RoundingMode.HALF_UP);
        return mapped;
    }

    /** Binds the parameter at a 1-based index of the statement. */
    public void bind(PreparedStatement ps, int index) throws SQLException
    {
        Object mapped = getMappedValue();
        if (mapped == null)
            ps.setNull(index, sqlType);
        else if (scale >= 0 && (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC))
            ps.setObject(index, mapped, sqlType, scale);
        else
            ps.setObject(index, mapped, sqlType);
    }

    public String toString()
    {
        return "(" + rttExpr.getSqlTypeName(sqlType) + ") " + (isNull ? "null" : String.valueOf(value));
    }

    /**
     * Converts a value to the Java type JDBC uses for the SQL type: String for character types,
     * Integer, Long, Float, Double or BigDecimal for numbers, Boolean for bits, java.sql.Date,
     * Time or Timestamp for dates and times, byte[] for binary types. Other types keep the value.
     * A value that cannot be converted throws DataTypeMismatchException; reading a Clob or Blob
     * may throw SQLException.
     */
    public static Object getMappingValue(Object value, int sqlType) throws SQLException
    {
        if (value == null)
            return null;
        try
        {
            switch (sqlType)
            {
                case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
                case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                    if (value instanceof String)
                        return value;
                    if (value instanceof Clob)
                    {
                        Clob clob = (Clob) value;
                        return clob.getSubString(1, (int) clob.length());
                    }
                    return Cast._String(value);

                case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                    if (value instanceof Integer)
                        return value;
                    return Integer.valueOf((int) toWhole(value, Integer.MIN_VALUE, Integer.MAX_VALUE, sqlType));

                case Types.BIGINT:
                    if (value instanceof Long)
                        return value;
                    if (value instanceof Number && !(value instanceof Double) && !(value instanceof Float)
                            && !(value instanceof BigDecimal))
                        return Long.valueOf(((Number) value).longValue());
                    BigDecimal exact = toExactDecimal(value);
                    if (exact != null)
                    {
                        BigInteger whole = exact.toBigInteger();
                        if (whole.bitLength() > 63)
                            throw new DataTypeMismatchException(value, sqlType);
                        return Long.valueOf(whole.longValue());
                    }
                    return Long.valueOf(toWhole(value, Long.MIN_VALUE, Long.MAX_VALUE, sqlType));

                case Types.REAL:
                    if (value instanceof Float)
                        return value;
                    return Float.valueOf((float) toDouble(value, sqlType));

                case Types.FLOAT: case Types.DOUBLE:
                    if (value instanceof Double)
                        return value;
                    return Double.valueOf(toDouble(value, sqlType));

                case Types.DECIMAL: case Types.NUMERIC:
                    if (value instanceof BigDecimal)
                        return value;
                    if (isEmptyString(value))
                        throw new DataTypeMismatchException(value, sqlType);
                    return Cast._BigDecimal(value);

                case Types.BIT: case Types.BOOLEAN:
                    if (value instanceof Boolean)
                        return value;
                    return Cast._boolean(value) ? Boolean.TRUE : Boolean.FALSE;

                case Types.DATE:
                    if (value instanceof java.sql.Date)
                        return value;
                    return new java.sql.Date(toDate(value, sqlType).getTime());

                case Types.TIME:
                    if (value instanceof java.sql.Time)
                        return value;
                    return new java.sql.Time(toDate(value, sqlType).getTime());

                case Types.TIMESTAMP:
                    if (value instanceof java.sql.Timestamp)
                        return value;
                    return new java.sql.Timestamp(toDate(value, sqlType).getTime());

                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    if (value instanceof byte[])
                        return value;
                    if (value instanceof Blob)
                    {
                        Blob blob = (Blob) value;
                        return blob.getBytes(1, (int) blob.length());
                    }
                    return Cast._Binary(value);

                default:
                    return value;
            }
        }
        catch (DataTypeMismatchException ex)
        {
            throw ex;
        }
        catch (RuntimeException ex)
        {
            // Cast reports an unconvertible value with its own exceptions.
            throw new DataTypeMismatchException(value, sqlType);
        }
    }

    /** The value as an exact decimal if it is a BigDecimal or a plain decimal string, else null. */
    private static BigDecimal toExactDecimal(Object value)
    {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof String)
        {
            try
            {
                return new BigDecimal(((String) value).trim());
            }
            catch (NumberFormatException ex)
            {
                return null;
            }
        }
        return null;
    }

    private static boolean isEmptyString(Object value)
    {
        return (value instanceof String) && ((String) value).trim().length() == 0;
    }

    private static double toDouble(Object value, int sqlType)
    {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (isEmptyString(value))
            throw new DataTypeMismatchException(value, sqlType);
        return Cast._double(value);
    }

    /** A whole number within the range; a fraction is dropped. */
    private static long toWhole(Object value, long min, long max, int sqlType)
    {
        double d = toDouble(value, sqlType);
        if (Double.isNaN(d) || Double.isInfinite(d) || d < (double) min || d > (double) max)
            throw new DataTypeMismatchException(value, sqlType);
        return (long) d;
    }

    private static java.util.Date toDate(Object value, int sqlType)
    {
        if (value instanceof java.util.Date)
            return (java.util.Date) value;
        if (isEmptyString(value))
            throw new DataTypeMismatchException(value, sqlType);
        java.util.Date d = Cast._Date(value);
        if (d == null)
            throw new DataTypeMismatchException(value, sqlType);
        return d;
    }

    /** A value that cannot be taken as the SQL type asked for. */
    public static class DataTypeMismatchException extends ExpressionException
    {
        public String value;
        public String sqltype;

        public DataTypeMismatchException(Object value, int sqlType)
        {
            this.value = String.valueOf(value);
            this.sqltype = rttExpr.getSqlTypeName(sqlType);
        }
    }
}
