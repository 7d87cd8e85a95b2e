/*
 * Checks that script text run by ServerEnactmentContextImpl reads and writes process data items
 * through uda. The process instance is a dynamic proxy over a name-to-ValueElement map. Writes
 * land in the map's own ValueElement objects, so each test asserts on its map after the script
 * runs.
 */
package com.belnonex.iflow.server.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A plan script reads and sets the instance's data items through the Rhino `uda` object. */
class JavaScriptUtilTest {

    @BeforeAll
    static void settings() throws Exception {
        // Runs once before both tests; the object is dropped, so only what its constructor sets up
        // counts.
        new SystemEnvironment("config/twf.ini");
    }

    // The instance's data items (name -> {value, type}); the instance answers only what scripts ask.
    private static BaseProcessInstanceIntf instance(Map<String, ValueElement> udas) {
        // Dispatches on the method name alone, and any other method throws, so a script that needs
        // more of the instance fails the test. The id 42 is what the script sees as procId.
        return (BaseProcessInstanceIntf) Proxy.newProxyInstance(JavaScriptUtilTest.class.getClassLoader(),
            new Class[] {BaseProcessInstanceIntf.class}, (p, m, a) -> {
                switch (m.getName()) {
                case "getTWFElementId": return 42L;
                case "getOneProcessDataSetElement": return udas.get(a[0]).value;
                // Takes the last argument as the new value whatever the overload's length, and
                // changes the ValueElement in place, so its type stays.
                case "setOneProcessDataSetElement": udas.get(a[0]).value = (String) a[a.length - 1]; return null;
                case "getAllProcessDataSetElements":
                    AVLElement[] all = new AVLElement[udas.size()];
                    int i = 0;
                    for (Map.Entry<String, ValueElement> e : udas.entrySet()) {
                        all[i] = new AVLElement();
                        all[i].name = e.getKey();
                        all[i++].ve = e.getValue();
                    }
                    return all;
                default: throw new UnsupportedOperationException(m.getName());
                }
            });
    }

    @Test
    void scriptSetsDataItemsThroughUda() throws Exception {
        Map<String, ValueElement> udas = new LinkedHashMap<>();
        udas.put("Amount", new ValueElement("40", 2));
        udas.put("Status", new ValueElement("new", 1));
        ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(instance(udas), 7);

        // Trace: Amount 40 plus 2 is stored as "42", a sum rather than the concatenation "402";
        // procId is 42, so Status becomes 'checked ' plus activity 7.
        sec.evaluateScript("uda.Amount = uda.Amount + 2;\n"
            + "if (procId == 42) uda.Status = 'checked ' + activityId;", "body");

        assertEquals("42", udas.get("Amount").value);
        assertEquals("checked 7", udas.get("Status").value);
    }

    @Test
    void scriptSetsADataItemByItsOwnName() throws Exception {
        Map<String, ValueElement> udas = new LinkedHashMap<>();
        udas.put("Order Total", new ValueElement("40", 2));
        ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(instance(udas), 7);

        // A name with a space cannot be written as a dotted property, so bracket access by the
        // item's own name is used.
        sec.evaluateScript("uda['Order Total'] = uda['Order Total'] + 2;", "body");

        assertEquals("42", udas.get("Order Total").value);
    }
}
