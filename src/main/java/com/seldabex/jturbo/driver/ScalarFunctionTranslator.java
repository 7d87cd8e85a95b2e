/*
 * Turns the body of a JDBC scalar-function escape, such as "UCASE('abc')", into SQL text in the
 * target server's dialect, or works out the result in the driver and returns it as a literal. The
 * public method, translate, splits off the name before the first parenthesis and looks it up in
 * scalarFunctions. It handles TIMESTAMPADD, TIMESTAMPDIFF and CONVERT itself, using
 * timestampIntervals and sqlTypes. Every other function goes to one of three paths picked by two
 * flags: evaluateFunction computes the value from literal arguments, buildCall emits the server
 * call with the argument text as written, and translateStringFunction folds a few string
 * functions. The three tables are filled once in static initializers and are only read after that.
 */
package com.seldabex.jturbo.driver;

import java.sql.SQLException;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class ScalarFunctionTranslator {

    /**
     * Prefix placed at the start of each SQLException message raised in this class.
     */
    private static final String PRODUCT = "[JTurbo 3.0.1p2 JDBC 2.1 Driver]";

    /**
     * Maps an upper-case JDBC function name to the opening text of the server call, including its
     * "(" and, for date parts, the part code and a comma. The values also drive dispatch:
     * translate compares them with "DATEDIFF(", "DATEADD(" and "CONVERT(", and
     * translateStringFunction compares them with "LEN(", "LEFT(" and "REPLACE(". Changing one of
     * those values therefore changes which code path runs, not just the emitted SQL.
     */
    private static final Hashtable scalarFunctions;
    /**
     * Maps the JDBC SQL_TSI_* interval keywords, given as the first argument of TIMESTAMPADD and
     * TIMESTAMPDIFF, to server date-part codes. A keyword that is not in the table is passed
     * through upper-cased.
     */
    private static final Hashtable timestampIntervals;
    /**
     * Maps the JDBC type name in the second argument of CONVERT to a server type name. A name that
     * is not in the table is passed through upper-cased.
     */
    private static final Hashtable sqlTypes;

    static {

        // All keys are upper case, because translate upper-cases the function name before the
        // lookup. A lower-case key would never be found.
        scalarFunctions = new Hashtable();

        // Numeric Functions

        scalarFunctions.put("ABS", "ABS(");
        // Each value ends with "(" and has no closing parenthesis. The parameter text that
        // translate passes on still ends with the caller's ")", so joining the two gives a
        // complete call. For example, "ACOS(x)" becomes "ACOS(" + "x)".
        scalarFunctions.put("ACOS", "ACOS(");
        scalarFunctions.put("ASIN", "ASIN(");
        scalarFunctions.put("ATAN", "ATAN(");
        // The server name differs from the JDBC name here, so both the key and the value matter.
        scalarFunctions.put("ATAN2", "ATN2(");
        scalarFunctions.put("CEILING", "CEILING(");
        scalarFunctions.put("COS", "COS(");
        scalarFunctions.put("COT", "COT(");
        scalarFunctions.put("DEGREES", "DEGREES(");
        scalarFunctions.put("EXP", "EXP(");
        scalarFunctions.put("FLOOR", "FLOOR(");
        scalarFunctions.put("LOG", "LOG(");
        scalarFunctions.put("LOG10", "LOG10(");
        // For PI(), the parameter text is just ")", so the call passes through as "PI()". The
        // evaluate path instead returns a fixed literal.
        scalarFunctions.put("PI", "PI(");
        scalarFunctions.put("POWER", "POWER(");
        scalarFunctions.put("RADIANS", "RADIANS(");
        scalarFunctions.put("RAND", "RAND(");
        scalarFunctions.put("ROUND", "ROUND(");
        scalarFunctions.put("SIGN", "SIGN(");
        scalarFunctions.put("SIN", "SIN(");
        scalarFunctions.put("SQRT", "SQRT(");
        scalarFunctions.put("TAN", "TAN(");

        // String Functions

        scalarFunctions.put("ASCII", "ASCII(");
        scalarFunctions.put("CHAR", "CHAR(");
        scalarFunctions.put("DIFFERENCE", "DIFFERENCE(");
        // LCASE and UCASE are renamed to the server's LOWER and UPPER. The evaluate path matches
        // on the JDBC names instead.
        scalarFunctions.put("LCASE", "LOWER(");
        scalarFunctions.put("LEFT", "LEFT(");
        // The value "LEN(" also selects the trailing-blank counting branch in
        // translateStringFunction.
        scalarFunctions.put("LENGTH", "LEN(");
        // When not evaluated, the argument text is copied after PATINDEX( exactly as the caller
        // wrote it.
        scalarFunctions.put("LOCATE", "PATINDEX(");
        scalarFunctions.put("LTRIM", "LTRIM(");
        scalarFunctions.put("REPEAT", "REPLICATE(");
        scalarFunctions.put("REPLACE", "REPLACE(");
        scalarFunctions.put("RIGHT", "RIGHT(");
        scalarFunctions.put("RTRIM", "RTRIM(");
        scalarFunctions.put("SOUNDEX", "SOUNDEX(");
        scalarFunctions.put("SPACE", "SPACE(");
        scalarFunctions.put("SUBSTRING", "SUBSTRING(");
        scalarFunctions.put("UCASE", "UPPER(");

        // Time and Date Functions

        scalarFunctions.put("DAYNAME", "DATENAME(dw,");
        scalarFunctions.put("DAYOFMONTH", "DATEPART(dd,");
        scalarFunctions.put("DAYOFWEEK", "DATEPART(dw,");
        scalarFunctions.put("DAYOFYEAR", "DATEPART(dy,");
        scalarFunctions.put("HOUR", "DATEPART(hh,");
        scalarFunctions.put("MINUTE", "DATEPART(mi,");
        scalarFunctions.put("MONTH", "DATEPART(mm,");
        scalarFunctions.put("MONTHNAME", "DATENAME(mm,");
        // "NOW()" leaves the parameter text ")", which produces "GETDATE()".
        scalarFunctions.put("NOW", "GETDATE(");
        scalarFunctions.put("QUARTER", "DATEPART(qq,");
        scalarFunctions.put("SECOND", "DATEPART(ss,");
        // These two values are the ones translate tests to rewrite the interval argument through
        // timestampIntervals. They ignore the evaluate and buildString flags.
        scalarFunctions.put("TIMESTAMPDIFF", "DATEDIFF(");
        scalarFunctions.put("TIMESTAMPADD", "DATEADD(");
        scalarFunctions.put("WEEK", "DATEPART(wk,");
        scalarFunctions.put("YEAR", "DATEPART(yy,");

        // System Functions

        scalarFunctions.put("DATABASE", "DB_NAME(");
        // IFNULL keeps its two arguments in order under the server name ISNULL.
        scalarFunctions.put("IFNULL", "ISNULL(");
        scalarFunctions.put("USER", "USER_NAME(");

        // The value is the same as the key, but the entry is still needed. Without it, translate
        // would reject CONVERT as unsupported before reaching its type-mapping branch.
        scalarFunctions.put("CONVERT", "CONVERT(");
    }

    static {

        // Keys are the JDBC interval keywords. translate upper-cases the caller's keyword before
        // looking it up here.
        timestampIntervals = new Hashtable();

        // Fractional seconds map to the millisecond part code.
        timestampIntervals.put("SQL_TSI_FRAC_SECOND", "ms");
        timestampIntervals.put("SQL_TSI_SECOND", "ss");
        timestampIntervals.put("SQL_TSI_MINUTE", "mi");
        timestampIntervals.put("SQL_TSI_HOUR", "hh");
        timestampIntervals.put("SQL_TSI_DAY", "dd");
        timestampIntervals.put("SQL_TSI_WEEK", "wk");
        timestampIntervals.put("SQL_TSI_MONTH", "mm");
        timestampIntervals.put("SQL_TSI_QUARTER", "qq");
        timestampIntervals.put("SQL_TSI_YEAR", "yy");
    }

    static {

        // Keys lack any SQL_ prefix, so only the bare type name after the comma in CONVERT is
        // matched.
        sqlTypes = new Hashtable();

        sqlTypes.put("BIGINT", "bigint");
        sqlTypes.put("BINARY", "binary");
        sqlTypes.put("BIT", "bit");
        sqlTypes.put("CHAR", "char");
        // DATE maps to smalldatetime, while TIME and TIMESTAMP both map to datetime. DOUBLE and
        // FLOAT likewise collapse to float.
        sqlTypes.put("DATE", "smalldatetime");
        sqlTypes.put("DECIMAL", "decimal");
        sqlTypes.put("DOUBLE", "float");
        sqlTypes.put("FLOAT", "float");
        sqlTypes.put("INTEGER", "int");
        sqlTypes.put("LONGVARBINARY", "image");
        sqlTypes.put("LONGVARCHAR", "text");
        sqlTypes.put("REAL", "real");
        sqlTypes.put("SMALLINT", "smallint");
        sqlTypes.put("TIME", "datetime");
        sqlTypes.put("TIMESTAMP", "datetime");
        sqlTypes.put("TINYINT", "tinyint");
        sqlTypes.put("VARBINARY", "varbinary");
        sqlTypes.put("VARCHAR", "varchar");
    }

    /**
     * Rewrites or evaluates one escape body, such as "LENGTH('ab ')". TIMESTAMPADD, TIMESTAMPDIFF
     * and CONVERT are always rewritten here, whatever the flags say. Otherwise evaluate takes
     * priority over buildString, and when both are false translateStringFunction is used. Throws
     * SQLException when there is no "(" or the name is not in scalarFunctions.
     */
    public static String translate(
            String function, 
            boolean buildString, 
            boolean evaluate)
            throws SQLException {

        // Trimming makes the last character the caller's ")" even if blanks followed it. Every
        // downstream branch drops the last character on the assumption that it is that
        // parenthesis.
        function = function.trim();

        // Only the first "(" is used, so any parentheses inside the arguments stay in the
        // parameter text.
        int leftParen = function.indexOf('(');

        if (leftParen == -1)
            throw new SQLException(PRODUCT 
                    + ": Illegal escape syntax for scalar function - " 
                    + function);

        // Upper-casing makes lookups case-insensitive. For example, "ucase ('x')" yields the name
        // "UCASE".
        String functionName = function.substring(0, leftParen).trim().toUpperCase();
        // The parameter text keeps the closing parenthesis. For example, "LEFT('abc', 2)" gives
        // "'abc', 2)".
        String parameters = function.substring(leftParen + 1);

        String syntax = (String) scalarFunctions.get(functionName);

        if (syntax == null)
            throw new SQLException(PRODUCT 
                    + ": The scalar function is not supported - " + function);

        // These two families are picked by their mapped server text, not by the JDBC name.
        if (syntax.equals("DATEDIFF(") || syntax.equals("DATEADD(")) {

            // The interval keyword is everything before the first comma.
            int comma = parameters.indexOf(',');

            // functionName is reused to hold the upper-cased interval keyword.
            functionName = parameters.substring(0, comma).trim().toUpperCase();

            String timestampInterval = (String) timestampIntervals.get(functionName);

            // An unknown keyword is emitted as the caller wrote it, apart from upper-casing. For
            // example, "dd" becomes "DD".
            if (timestampInterval == null)
                timestampInterval = functionName;

            // The rest of the parameter text, starting at the comma, is appended unchanged. For
            // example, "TIMESTAMPADD(SQL_TSI_DAY, 3, d)" gives the parameters "SQL_TSI_DAY, 3,
            // d)", the comma at index 11, and the result " DATEADD(dd, 3, d) ".
            return new StringBuffer()
                .append(' ').append(syntax)
                .append(timestampInterval)
                .append(parameters.substring(comma))
                .append(' ').toString();
        }

        else if (syntax.equals("CONVERT(")) {

            // The argument order is swapped: JDBC puts the value first, while the emitted call
            // puts the type first. The split is at the first comma, so the value expression must
            // not itself contain a comma.
            int comma = parameters.indexOf(',');

            // The type is the text between the first comma and the closing parenthesis. For
            // example, "col, INTEGER)" gives "INTEGER".
            String type = parameters.substring(comma + 1, parameters.length() - 1).trim().toUpperCase();

            String sqlType = (String) sqlTypes.get(type);

            // An unmapped type passes through upper-cased. For example, "varchar(10)" is emitted
            // as "VARCHAR(10)".
            if (sqlType == null)
                sqlType = type;

            // For example, CONVERT(col, INTEGER) gives the expression "col" and the type "int",
            // and is emitted as " CONVERT(int, col) ".
            String expression = parameters.substring(0, comma);

            return new StringBuffer(" ")
                .append(syntax).append(sqlType)
                .append(", ").append(expression).append(") ")
                .toString();
        }

        // Only evaluateFunction receives the upper-case JDBC name, because its branches test JDBC
        // names. The other two paths see only the server syntax text.
        return evaluate ? evaluateFunction(syntax, parameters, functionName) :
                buildString ? buildCall(syntax, parameters) : 
                    translateStringFunction(syntax, parameters);
    }

    /**
     * Splits an argument list on commas that are outside single quotes and trims each piece. Quote
     * marks are kept in the pieces. For example, "'a,b', 3" gives ["'a,b'", "3"]. A trailing comma
     * yields a final empty piece.
     */
    private static Vector splitParams(String params) {

        Vector v = new Vector();

        // Null or empty input gives zero pieces, so PI() and NOW() count as having no arguments
        // rather than one empty argument.
        if ((params == null) || (params.length() == 0)) {
            return v;
        }

        int start = 0, end = 0;
        // Set while the scan is inside a quoted literal, so commas there are not treated as
        // separators.
        boolean within_quotes = false;

        for (int i = 0; i < params.length(); i++) {

            // Each quote flips the state. A doubled quote inside a literal flips twice, so the
            // scan stays inside the literal.
            if (params.charAt(i) == '\'')
                within_quotes = within_quotes ? false : true;

            else if ((params.charAt(i) == ',') && !within_quotes) {

                end = i;

                v.addElement(params.substring(start, end).trim());

                start = i + 1;
            }
        }

        // The text after the last separator is always added, so any non-empty input yields at
        // least one piece.
        end = params.length();

        v.addElement(params.substring(start, end).trim());

        return v;
    }

    /**
     * Computes the function in Java from literal arguments and returns the value as SQL text
     * padded with spaces. Each branch drops the trailing ")" from the parameter text before
     * splitting it. String arguments are expected in single quotes, and those quotes are removed
     * by taking substring(1, length - 1). Names with no branch here are passed through as a server
     * call.
     */
    private static String evaluateFunction(
            String function, 
            String parameters, 
            String originalFunction)
            throws SQLException {

        // These functions are refused outright rather than passed through to the server.
        if (originalFunction.equals("ACOS")
                || originalFunction.equals("ASIN")
                || originalFunction.equals("ATAN")
                || originalFunction.equals("ATAN2")
                || originalFunction.equals("COT")
                || originalFunction.equals("DEGREES")
                || originalFunction.equals("LOG10")
                || originalFunction.equals("RADIANS")
                || originalFunction.equals("SQRT")
                || originalFunction.equals("DIFFERENCE")
                || originalFunction.equals("SOUNDEX")
                || originalFunction.equals("TIMESTAMPADD")
                || originalFunction.equals("TIMESTAMPDIFF")
                || originalFunction.equals("DATABASE")
                || originalFunction.equals("IFNULL")
                || originalFunction.equals("USER")
                || originalFunction.equals("CONVERT")) {

            // these functions cannot be evaluated by the driver
            throw new SQLException(PRODUCT
                    + ": The scalar " + originalFunction
                    + " function is not supported");
        }

        /*****************************

          Numeric Functions

         *****************************/

        else if (originalFunction.equals("CEILING")) {

            // Removes the closing parenthesis, then splits the remaining text into arguments.
            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function CEILING takes 1 parameter");

            String param = (String) v.elementAt(0);

            Double d = null;

            try {
                // Double parsing accepts forms such as "2.5" or "-1e3". Quoted text fails to parse
                // and is reported as an invalid parameter.
                d = new Double(param);
            } catch (NumberFormatException nfe) {
                throw new SQLException(PRODUCT 
                        + ": The scalar function CEILING was passed an invalid param - " 
                        + param);
            }

            // longValue truncates toward zero. For a positive fraction that lands below the value,
            // so the check adds one: 2.3 gives 2, then 3. For -2.3 it gives -2, which is not less
            // than -2.3, so -2 is kept.
            long l = d.longValue();

            if (l < d)
                l++;

            StringBuffer buf = new StringBuffer();

            // The result is emitted as an integer literal with no decimal point.
            buf.append(" ").append(l).append(" ");

            return buf.toString();
        }

        else if (originalFunction.equals("FLOOR")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function FLOOR takes 1 parameter");

            String param = (String) v.elementAt(0);

            Double d = null;

            try {
                d = new Double(param);
            } catch (NumberFormatException nfe) {
                throw new SQLException(PRODUCT 
                        + ": The scalar function FLOOR was passed an invalid param - " 
                        + param);
            }

            // Truncation toward zero is already the floor for positive values, such as 2.7 giving
            // 2. For -2.3 it gives -2, which is greater than the value, so it drops to -3.
            long l = d.longValue();

            if (l > d)
                l--;

            StringBuffer buf = new StringBuffer();

            buf.append(" ").append(l).append(" ");

            return buf.toString();
        }

        else if (originalFunction.equals("PI")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            // Any argument at all is rejected. The result is a fixed five-decimal literal.
            if (v.size() > 0)
                throw new SQLException(PRODUCT
                        + ": The scalar function PI does not take parameters");

            return " 3.14159 ";
        }

        else if (originalFunction.equals("POWER")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function POWER takes 2 parameters");

            String param1 = (String) v.elementAt(0);
            String param2 = (String) v.elementAt(1);

            long l1 = 0;

            try {
                // Only whole numbers are accepted, so "2.0" is rejected here.
                l1 = Long.parseLong(param1);
            } catch (NumberFormatException nfe) {
                throw new SQLException(PRODUCT 
                        + ": The scalar function POWER was passed an invalid param - " 
                        + param1);
            }

            long l2 = 0;

            try {
                l2 = Long.parseLong(param2);
            } catch (NumberFormatException nfe) {
                throw new SQLException(PRODUCT 
                        + ": The scalar function POWER was passed an invalid param - " 
                        + param2);
            }

            // The result starts at 1 and is multiplied by the base exponent times. Example:
            // 2,10 gives 1024. Both arguments must parse as whole longs. Products wrap around on
            // long overflow, as Java long arithmetic does.
            long result = 1;

            // A zero or negative exponent skips the loop and leaves 1. The exponent is used as a
            // loop count, so a large value means that many multiplications.
            for (int i = 0; i < l2; i++)
                result *= l1;

            StringBuffer buf = new StringBuffer();

            buf.append(" ").append(result).append(" ");

            return buf.toString();
        }

        else if (originalFunction.equals("RAND")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function RAND takes 1 parameter");

            String param = (String) v.elementAt(0);

            long seed = 0;

            try {
                seed = Long.parseLong(param);
            } catch (NumberFormatException nfe) {
                throw new SQLException(PRODUCT 
                        + ": The scalar function RAND was passed an invalid param - " 
                        + param);
            }

            // A fresh generator seeded with the argument means the same seed always produces the
            // same float. nextFloat returns a value in [0, 1).
            Random random = new Random(seed);

            StringBuffer buf = new StringBuffer();

            buf.append(" ").append(random.nextFloat()).append(" ");

            return buf.toString();
        }

        else if (originalFunction.equals("SIGN")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function SIGN takes 1 parameter");

            String param = (String) v.elementAt(0);

            Double d = null;

            try {
                d = new Double(param);
            } catch (NumberFormatException nfe) {
                throw new SQLException(PRODUCT 
                        + ": The scalar function SIGN was passed an invalid param - " 
                        + param);
            }

            int i;

            // NaN fails both comparisons, so it yields 0, and so does -0.0.
            if (d < 0)
                i = -1;
            else if (d > 0)
                i = 1;
            else
                i = 0;

            StringBuffer buf = new StringBuffer();

            buf.append(" ").append(i).append(" ");

            return buf.toString();
        }

        /*****************************

          String Functions

         *****************************/

        else if (originalFunction.equals("ASCII")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function ASCII takes 1 parameter");

            String param = (String) v.elementAt(0);

            // The argument must be a quoted literal such as 'A'. Character 1 is the first
            // character after the opening quote, so 'A' gives 65.
            if (param.length() < 2)
                throw new SQLException(PRODUCT 
                        + ": The scalar function ASCII was passed an invalid param - " 
                        + param);

            return new StringBuffer()
                .append(' ').append(Integer.toString(param.charAt(1)))
                .append(' ').toString();
        }

        else if (originalFunction.equals("CHAR")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function CHAR takes 1 parameter");

            String param = (String) v.elementAt(0);

            int i;

            try {
                // The number is cast to a char. Values above 65535 lose their high bits in the
                // (char) cast.
                i = Integer.parseInt(param);
            } catch (NumberFormatException nfe) {
                throw new SQLException(PRODUCT 
                        + ": The scalar function CHAR was passed an invalid param - " 
                        + param);
            }

            // A quote character is doubled so the emitted literal stays well-formed. For example,
            // 65 gives " 'A' " and 39 gives " '''' ".
            return new StringBuffer()
                .append(" '").append((char) i == '\'' ? "''" : String.valueOf((char) i))
                .append("' ").toString();
        }

        else if (originalFunction.equals("LCASE")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function LCASE takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT 
                        + ": The scalar function LCASE was passed an invalid param - " 
                        + param);

            // The enclosing quotes are removed by position. toLowerCase uses the default locale,
            // and the result is wrapped in quotes again.
            param = param.substring(1, param.length() - 1).toLowerCase();

            return new StringBuffer()
                .append(" '").append(param)
                .append("' ").toString();
        }

        else if (originalFunction.equals("LENGTH")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function LENGTH takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT 
                        + ": The scalar function LENGTH was passed an invalid param - " 
                        + param);

            param = param.substring(1, param.length() - 1);

            // Leading blanks are counted. For example, ' ab  ' gives 3.
            int i = param.length();

            // trailing blanks are not counted
            while ((i > 0) && (param.charAt(i - 1) == ' '))
                i--;

            return new StringBuffer()
                .append(' ').append(Integer.toString(i))
                .append(' ').toString();
        }

        else if (originalFunction.equals("LOCATE")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if ((v.size() != 2) && (v.size() != 3))
                throw new SQLException(PRODUCT
                        + ": The scalar function LOCATE takes 2 or 3 parameters");

            // The first argument is the string to find and the second is the string searched. Both
            // have their outer quotes removed.
            String param1 = (String) v.elementAt(0);
            param1 = param1.substring(1, param1.length() - 1);

            String param2 = (String) v.elementAt(1);
            param2 = param2.substring(1, param2.length() - 1);

            // With no third argument, the search starts at index 0.
            int offset = 0;

            if (v.size() == 3) {

                String param3 = (String) v.elementAt(2);

                try {
                    // A start of 3 becomes index 2. indexOf treats a negative start as 0.
                    offset = Integer.parseInt(param3) - 1;
                } catch (NumberFormatException nfe) {
                    throw new SQLException(PRODUCT 
                            + ": The scalar function LOCATE was passed an invalid param - " 
                            + param3);
                }
            }

            // Java's 0-based index is converted to a 1-based position, and 0 means not found.
            // Example: LOCATE('b', 'abc') gives 2. The third argument is 1-based and is
            // converted to indexOf's 0-based start index.
            int index = param2.indexOf(param1, offset);

            if (index == -1)
                index = 0;
            else
                index++;

            return new StringBuffer()
                .append(' ').append(Integer.toString(index))
                .append(' ').toString();
        }

        else if (originalFunction.equals("REPEAT")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function REPEAT takes 2 parameters");

            String str = (String) v.elementAt(0);
            // The quotes are removed from the string to repeat. The count must be a bare integer.
            str = str.substring(1, str.length() - 1);

            String param2 = (String) v.elementAt(1);

            int count = 0;

            try {
                count = Integer.parseInt(param2);
            } catch (NumberFormatException nfe) {
                throw new SQLException(PRODUCT 
                        + ": The scalar function REPEAT was passed an invalid param - " 
                        + param2);
            }

            // The result starts empty, and the loop appends count copies. Example:
            // 'ab',3 gives 'ababab'.
            String result = "";

            // A count of zero or less leaves the result empty.
            for (int i = 0; i < count; i++)
                result = new StringBuffer(result).append(str).toString();

            return new StringBuffer()
                .append(" '").append(result)
                .append("' ").toString();
        }

        else if (originalFunction.equals("REPLACE")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 3)
                throw new SQLException(PRODUCT
                        + ": The scalar function REPLACE takes 3 parameters");

            // All three arguments are quoted literals and have their outer quotes removed.
            String srcStr = (String) v.elementAt(0);
            srcStr = srcStr.substring(1, srcStr.length() - 1);

            String searchStr = (String) v.elementAt(1);
            searchStr = searchStr.substring(1, searchStr.length() - 1);

            String replaceStr = (String) v.elementAt(2);
            replaceStr = replaceStr.substring(1, replaceStr.length() - 1);

            StringBuffer resultStr = new StringBuffer();

            // The scan runs left to right, and matches do not overlap. For example, 'aaa','aa','b'
            // gives 'ba', and 'aXbX','X','yy' gives 'ayybyy'.
            for (int i = 0; i < srcStr.length(); i++) {

                // An empty search string never matches, so the source is copied unchanged.
                if ((searchStr.length() > 0) && srcStr.regionMatches(i, searchStr, 0, searchStr.length())) {

                    resultStr.append(replaceStr);

                    // Jumps past the match. The decrement offsets the loop's own increment, so the
                    // next test starts right after the match.
                    i += searchStr.length();
                    i--;
                } else
                    resultStr.append(srcStr.charAt(i));
            }

            return new StringBuffer()
                .append(" '").append(resultStr)
                .append("' ").toString();
        }

        else if (originalFunction.equals("SUBSTRING")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 3)
                throw new SQLException(PRODUCT
                        + ": The scalar function SUBSTRING takes 3 parameters");

            // The text is a quoted literal with its quotes removed. The start position is 1-based
            // and the length is a count.
            String param1 = (String) v.elementAt(0);
            param1 = param1.substring(1, param1.length() - 1);

            String param2 = (String) v.elementAt(1);

            int start = 0;

            try {
                start = Integer.parseInt(param2);
            } catch (NumberFormatException nfe) {
                throw new SQLException(PRODUCT 
                        + ": The scalar function SUBSTRING was passed an invalid param - " 
                        + param2);
            }

            String param3 = (String) v.elementAt(2);

            int length = 0;

            try {
                // For 'hello',2,3 the end is 1 + 3 = 4, which is below 5, so the result is "ell".
                // For 'hello',3,10 the end is 12, so the other branch returns "llo", from start to
                // the end of the string.
                length = Integer.parseInt(param3);
            } catch (NumberFormatException nfe) {
                throw new SQLException(PRODUCT 
                        + ": The scalar function SUBSTRING was passed an invalid param - " 
                        + param3);
            }

            // 1-based indexing in JDBC, 0-based in Java

            if (((start - 1) + length) < param1.length())
                return new StringBuffer()
                    .append(" '").append(param1.substring(start - 1, (start - 1) + length))
                    .append("' ").toString();
            else
                return new StringBuffer()
                    .append(" '").append(param1.substring(start - 1))
                    .append("' ").toString();
        }

        else if (originalFunction.equals("UCASE")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function UCASE takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT 
                        + ": The scalar function UCASE was passed an invalid param - " 
                        + param);

            // The quotes are removed by position, and the text is upper-cased with the default
            // locale.
            param = param.substring(1, param.length() - 1).toUpperCase();

            return new StringBuffer()
                .append(" '").append(param)
                .append("' ").toString();
        }

        /*****************************

          Time Functions

         *****************************/

        else if (originalFunction.equals("DAYNAME")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYNAME takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYNAME was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            // Only the date prefix is parsed. Parsing through a ParsePosition returns null on
            // failure instead of throwing, and text after the date, such as a time, is ignored.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            // The format is lenient by default, so an out-of-range date rolls over. For example,
            // 2001-02-30 is read as March 2.
            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYNAME was passed an invalid param - " 
                        + param);

            // Calendar.getInstance and the format both use the default time zone, so the parsed
            // fields come back unchanged.
            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // The day names are fixed English text, whatever the default locale is.
            switch (c.get(Calendar.DAY_OF_WEEK)) {

                case Calendar.SUNDAY:
                    return " 'Sunday' ";

                case Calendar.MONDAY:
                    return " 'Monday' ";

                case Calendar.TUESDAY:
                    return " 'Tuesday' ";

                case Calendar.WEDNESDAY:
                    return " 'Wednesday' ";

                case Calendar.THURSDAY:
                    return " 'Thursday' ";

                case Calendar.FRIDAY:
                    return " 'Friday' ";

                case Calendar.SATURDAY:
                    return " 'Saturday' ";

                default:
                    throw new SQLException(PRODUCT
                            + ": The scalar function DAYNAME was passed an invalid param - " 
                            + param);
            }
        }

        else if (originalFunction.equals("DAYOFMONTH")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYOFMONTH takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYOFMONTH was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            // The same parse rules apply as for DAYNAME: leading yyyy-MM-dd, lenient, with
            // trailing text ignored.
            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYOFMONTH was passed an invalid param - " 
                        + param);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            int i = c.get(Calendar.DAY_OF_MONTH);

            return new StringBuffer()
                .append(' ').append(Integer.toString(i))
                .append(' ').toString();
        }

        else if (originalFunction.equals("DAYOFWEEK")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYOFWEEK takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYOFWEEK was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYOFWEEK was passed an invalid param - " 
                        + param);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // Calendar numbers the days from Sunday as 1 to Saturday as 7.
            int i = c.get(Calendar.DAY_OF_WEEK);

            return new StringBuffer()
                .append(' ').append(Integer.toString(i))
                .append(' ').toString();
        }

        else if (originalFunction.equals("DAYOFYEAR")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYOFYEAR takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYOFYEAR was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function DAYOFYEAR was passed an invalid param - " 
                        + param);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // For example, February 1 gives 32.
            int i = c.get(Calendar.DAY_OF_YEAR);

            return new StringBuffer()
                .append(' ').append(Integer.toString(i))
                .append(' ').toString();
        }

        else if (originalFunction.equals("HOUR")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function HOUR takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function HOUR was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            // This pattern needs a time part, so a date-only literal fails to parse and raises an
            // SQLException.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function HOUR was passed an invalid param - " 
                        + param);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // HOUR_OF_DAY gives 0 to 23, matching the HH pattern.
            int i = c.get(Calendar.HOUR_OF_DAY);

            return new StringBuffer()
                .append(' ').append(Integer.toString(i))
                .append(' ').toString();
        }

        else if (originalFunction.equals("MINUTE")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function MINUTE takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function MINUTE was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function MINUTE was passed an invalid param - " 
                        + param);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            int i = c.get(Calendar.MINUTE);

            return new StringBuffer()
                .append(' ').append(Integer.toString(i))
                .append(' ').toString();
        }

        else if (originalFunction.equals("MONTH")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function MONTH takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function MONTH was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function MONTH was passed an invalid param - " 
                        + param);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for
            // December.
            int i = c.get(Calendar.MONTH) + 1;

            return new StringBuffer()
                .append(' ').append(Integer.toString(i))
                .append(' ').toString();
        }

        else if (originalFunction.equals("MONTHNAME")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function MONTHNAME takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function MONTHNAME was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function MONTHNAME was passed an invalid param - " 
                        + param);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // The month names are fixed English text, whatever the default locale is.
            switch (c.get(Calendar.MONTH)) {

                case Calendar.JANUARY:
                    return " 'January' ";

                case Calendar.FEBRUARY:
                    return " 'February' ";

                case Calendar.MARCH:
                    return " 'March' ";

                case Calendar.APRIL:
                    return " 'April' ";

                case Calendar.MAY:
                    return " 'May' ";

                case Calendar.JUNE:
                    return " 'June' ";

                case Calendar.JULY:
                    return " 'July' ";

                case Calendar.AUGUST:
                    return " 'August' ";

                case Calendar.SEPTEMBER:
                    return " 'September' ";

                case Calendar.OCTOBER:
                    return " 'October' ";

                case Calendar.NOVEMBER:
                    return " 'November' ";

                case Calendar.DECEMBER:
                    return " 'December' ";

                default:
                    throw new SQLException(PRODUCT
                            + ": The scalar function MONTHNAME was passed an invalid param - " 
                            + param);
            }
        }

        else if (originalFunction.equals("NOW")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            // "NOW()" leaves empty text, which splits into zero pieces.
            if (v.size() != 0)
                throw new SQLException(PRODUCT
                        + ": The scalar function NOW does not take any parameters");

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            StringBuffer buf = new StringBuffer();

            // The result is the local time at the moment of translation. The FieldPosition
            // argument is required by format but its value is not read.
            buf = dateFormat.format(new java.util.Date(), buf, new FieldPosition(0));

            return new StringBuffer()
                .append(" '").append(buf)
                .append("' ").toString();
        }

        else if (originalFunction.equals("QUARTER")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function QUARTER takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function QUARTER was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function QUARTER was passed an invalid param - " 
                        + param);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // The months are grouped three to a quarter. For example, May gives " 2 ".
            switch (c.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                case Calendar.FEBRUARY:
                case Calendar.MARCH:
                    return " 1 ";

                case Calendar.APRIL:
                case Calendar.MAY:
                case Calendar.JUNE:
                    return " 2 ";

                case Calendar.JULY:
                case Calendar.AUGUST:
                case Calendar.SEPTEMBER:
                    return " 3 ";

                case Calendar.OCTOBER:
                case Calendar.NOVEMBER:
                case Calendar.DECEMBER:
                    return " 4 ";

                default:
                    throw new SQLException(PRODUCT
                            + ": The scalar function QUARTER was passed an invalid param - " 
                            + param);
            }
        }

        else if (originalFunction.equals("SECOND")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function SECOND takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function SECOND was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            // As with HOUR, the literal must contain a time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function SECOND was passed an invalid param - " 
                        + param);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            int i = c.get(Calendar.SECOND);

            return new StringBuffer()
                .append(' ').append(Integer.toString(i))
                .append(' ').toString();
        }

        else if (originalFunction.equals("WEEK")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function WEEK takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function WEEK was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function WEEK was passed an invalid param - " 
                        + param);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // WEEK_OF_YEAR depends on the default locale's first day of the week and on the
            // minimum number of days in the first week.
            int i = c.get(Calendar.WEEK_OF_YEAR);

            return new StringBuffer()
                .append(' ').append(Integer.toString(i))
                .append(' ').toString();
        }

        else if (originalFunction.equals("YEAR")) {

            Vector v = splitParams(parameters.substring(0, parameters.length() - 1).trim());

            if (v.size() != 1)
                throw new SQLException(PRODUCT
                        + ": The scalar function YEAR takes 1 parameter");

            String param = (String) v.elementAt(0);

            if (param.length() < 2)
                throw new SQLException(PRODUCT
                        + ": The scalar function YEAR was passed an invalid param - "
                        + param);

            param = param.substring(1, param.length() - 1);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            java.util.Date date = dateFormat.parse(param, new ParsePosition(0));

            if (date == null)
                throw new SQLException(PRODUCT
                        + ": The scalar function YEAR was passed an invalid param - " 
                        + param);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // Returns the calendar year field of the parsed date.
            int i = c.get(Calendar.YEAR);

            return new StringBuffer()
                .append(' ').append(Integer.toString(i))
                .append(' ').toString();
        }

        else
            // all other scalar functions do not require translation
            return new StringBuffer()
                .append(' ').append(function)
                .append(parameters).append(' ')
                .toString();
    }

    /**
     * Emits the mapped server syntax followed by the caller's parameter text, which includes its
     * ")". For example, "DAYOFMONTH(d)" gives " DATEPART(dd,d) ".
     */
    private static String buildCall(
            String function, 
            String parameters)
            throws SQLException {

        return new StringBuffer()
            .append(' ').append(function)
            .append(parameters).append(' ')
            .toString();
    }

    /**
     * Folds LEN, LEFT and REPLACE with literal arguments into a literal, and passes every other
     * function through as a call. The LEFT and REPLACE results are returned without the padding
     * spaces used elsewhere.
     */
    private static String translateStringFunction(
            String originalFunction, 
            String str)
            throws SQLException {

        // Dispatch is on the mapped server syntax, so LENGTH arrives here as "LEN(".
        if (originalFunction.equals("LEN(")) {

            // Drops the ")" and trims, then removes the outer quotes. For example, "'ab  ')" gives
            // "ab  ".
            str = str.substring(0, str.length() - 1).trim();
            str = str.substring(1, str.length() - 1);

            // skip trailing blanks
            int i = str.length() - 1;

            while ((i >= 0) && (str.charAt(i) == ' ')) i--;

            // i is the index of the last non-blank character, so i + 1 is the trimmed length. An
            // all-blank string gives 0.
            str = str.substring(0, i + 1);

            return new StringBuffer()
                .append(' ').append(Integer.toString(str.length()))
                .append(' ').toString();
        }

        else if (originalFunction.equals("LEFT(")) {

            String firstParam = null;
            String secondParam = null;

            // LEFT(CHAR_COL, X)

            int comma = str.indexOf(',');

            // The string literal is everything before the first comma, so it must not contain a
            // comma.
            firstParam = str.substring(0, comma).trim();
            firstParam = firstParam.substring(1, firstParam.length() - 1);

            // The count is the text between the comma and the closing parenthesis.
            secondParam = str.substring(comma + 1, str.length() - 1).trim();

            try {
                // If the count is not a number, is negative or exceeds the length, the exception
                // is swallowed and the whole string is kept. For example, 'hello',3 gives 'hel'
                // and 'hi',5 gives 'hi'.
                firstParam = firstParam.substring(0, Integer.parseInt(secondParam));
            } catch (Throwable t) {}

            return new StringBuffer()
                .append("'").append(firstParam)
                .append("'").toString();
        }

        else if (originalFunction.equals("REPLACE(")) {

            String firstParam = null;
            String secondParam = null;
            String thirdParam  = null;

            // REPLACE(CHAR_COL, 'abc','xyz')

            int comma1 = str.indexOf(',');

            // Commas are found by a plain search, not the quote-aware splitParams, so none of the
            // three literals may contain a comma.
            firstParam = str.substring(0, comma1).trim();
            firstParam = firstParam.substring(1, firstParam.length() - 1);

            // The second comma separates the search string from the replacement.
            int comma2 = str.indexOf(',', comma1 + 1);

            secondParam = str.substring(comma1 + 1, comma2).trim();
            secondParam = secondParam.substring(1, secondParam.length() - 1);

            thirdParam = str.substring(comma2 + 1, str.length() - 1).trim();
            thirdParam = thirdParam.substring(1, thirdParam.length() - 1);

            int start = 0;
            int n = 0;

            StringBuffer buf = new StringBuffer();

            // An empty search string skips the loop, so the source is copied unchanged.
            while ((secondParam.length() > 0) && (n = firstParam.indexOf(secondParam, start)) != -1) {

                buf.append(firstParam.substring(start, n));
                buf.append(thirdParam);

                // The search resumes after the match, so matches do not overlap. For example,
                // 'abcabc','bc','X' gives 'aXaX'.
                start = n + secondParam.length();
            }

            // Appends the text after the last match, or the whole source when nothing matched.
            buf.append(firstParam.substring(start));

            return new StringBuffer()
                .append("'").append(buf)
                .append("'").toString();
        }

        // Every other function is emitted as its server call with the caller's parameter text, the
        // same as buildCall.
        return new StringBuffer()
            .append(' ').append(originalFunction)
            .append(str).append(' ')
            .toString();
    }
}
