/*
 * Checks, without a server, that WFObjectListImpl.objects names the view or table of a list
 * number, and that criteria turns a list number, a user name and a vector of filters into
 * CriteriaStruct rows. The list's user restriction comes first and each filter adds a row after
 * it; text flattens the rows so each expectation reads like SQL.
 */
package com.belnonex.iflow.model.wfcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.model.util.ModelException;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * How a numbered list and its filters become the criteria of the server's element iterator, and
 * which filters are refused before anything reaches the server.
 */
class WFObjectListRulesTest
{
    /**
     * Each Object[] is a field number, an operator and a value, in the order addFilter takes them,
     * collected in the raw Vector that criteria expects.
     */
    private static Vector filters(Object[]... f)
    {
        Vector v = new Vector();
        for (int i = 0; i < f.length; i++)
            v.addElement(f[i]);
        return v;
    }

    /**
     * Writes "field operator value;" for each row, so no rows give an empty string.
     */
    private static String text(CriteriaStruct[] c)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < c.length; i++)
            sb.append(c[i].field).append(' ').append(c[i].sqlOperator).append(' ').append(c[i].value).append(';');
        return sb.toString();
    }

    @Test
    void listsReadTheirRowsForTheUser() throws Exception
    {
        assertEquals("WorkItemListView", WFObjectListImpl.objects(7));
        // A quote in the user name is doubled inside the literal, o'neil becoming 'o''neil'; the
        // user restriction is followed by a fixed state set.
        assertEquals("workItemResponsible = 'o''neil';workItemState IN (3, 8, 15);",
            text(WFObjectListImpl.criteria(7, "o'neil", new Vector())));
        // List 5 keeps instances the user started or owns, through a UNION subquery, and then
        // restricts their state.
        assertEquals("processInstanceId IN (SELECT processInstanceId FROM ProcessInstance WHERE initiator = 'jdoe'"
                + " UNION SELECT processInstanceId FROM ProcessInstanceOwner WHERE owner = 'jdoe');state IN (8, 11);", text(WFObjectListImpl.criteria(5, "jdoe", new Vector())));
        assertEquals("ProcessDefinition", WFObjectListImpl.objects(9));
        // List 9 admits plans the user owns, and any plan in state 1.
        assertEquals("processDefinitionId IN (SELECT processDefinitionId FROM ProcessDefinition WHERE owner = 'jdoe' OR state = 1);",
            text(WFObjectListImpl.criteria(9, "jdoe", new Vector())));
        // List 0 adds no user restriction at all.
        assertEquals("", text(WFObjectListImpl.criteria(0, "jdoe", new Vector())));
        // A list number criteria does not know is refused rather than read unfiltered.
        assertThrows(ModelException.class, () -> WFObjectListImpl.criteria(99, "jdoe", new Vector()));
    }

    @Test
    void filtersMapToTheColumnsOfTheRowKind() throws Exception
    {
        // The user's row comes before the filter row; under list 6, field 11 maps to the column
        // processDefinitionLabel.
        assertEquals("workItemState IN (3, 8, 15);processDefinitionLabel = 'IFLOW_API_TEST';",
            text(WFObjectListImpl.criteria(6, "u", filters(new Object[] { 11, "=", "'IFLOW_API_TEST'" }))));
        // Under list 0, the same field 11 becomes a subquery on the label of ProcessDefinition, so
        // a field's column depends on the list's row kind.
        assertEquals("processDefinitionId IN (SELECT processDefinitionId FROM ProcessDefinition WHERE label = 'P');",
            text(WFObjectListImpl.criteria(0, "u", filters(new Object[] { 11, "=", "'P'" }))));
        // Field 5 takes '42' and writes it as the bare number 42, field 0 takes 7 unquoted, and
        // the rows keep the filters' order.
        assertEquals("processInstanceId = 42;processDefinitionId = 7;",
            text(WFObjectListImpl.criteria(0, "u", filters(new Object[] { 5, "=", "'42'" }, new Object[] { 0, "=", "7" }))));
        // A value already written as one literal with a doubled quote passes through unchanged.
        assertEquals("label = 'a''b';", text(WFObjectListImpl.criteria(8, "u", filters(new Object[] { 2, "=", "'a''b'" }))));
    }

    @Test
    void unsafeOrMisplacedFiltersAreRefused()
    {
        // A value that holds more than one quoted literal is refused.
        assertThrows(ModelException.class, () -> WFObjectListImpl.criteria(8, "u",
            filters(new Object[] { 2, "=", "'x' OR '1'='1'" })));
        // An operator with text beyond the comparison is refused.
        assertThrows(ModelException.class, () -> WFObjectListImpl.criteria(8, "u",
            filters(new Object[] { 2, "= 1; DROP TABLE WorkItem --", "'x'" })));
        // Field 5 needs a number inside the quotes, so '1 OR 1=1' is refused.
        assertThrows(ModelException.class, () -> WFObjectListImpl.criteria(0, "u",
            filters(new Object[] { 5, "=", "'1 OR 1=1'" })));
        // Field 2 maps for list 8 above, but is refused under list 7's rows.
        assertThrows(ModelException.class, () -> WFObjectListImpl.criteria(7, "u",
            filters(new Object[] { 2, "=", "'plan'" })));
    }
}
