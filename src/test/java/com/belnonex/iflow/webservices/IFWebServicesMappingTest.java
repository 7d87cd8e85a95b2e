/*
 * Builds an in-process AxisServer from the web app's deployment descriptor with the implementation
 * class name swapped for Fixture. It then calls that server over LocalTransport, so no socket or
 * servlet container takes part. invoke prepares an rpc/encoded Call for one bean type and expects
 * a SOAP array back. Fixture returns fixed beans, so each field can be checked after the round
 * trip.
 */
package com.belnonex.iflow.webservices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.junit.jupiter.api.Test;

/**
 * The web app's Axis deployment (server-config.wsdd) maps ObjList and UdaStruct as the consoles
 * register them ({urn:ifws}ObjList, {urn:ifws}UdaStruct, rpc/encoded): arrays of both come back
 * whole through Axis's serialization. The service class is swapped for a fixture so no server is
 * needed.
 */
class IFWebServicesMappingTest
{
    /**
     * Its methods answer the two operations called below under the names the descriptor deploys.
     */
    public static class Fixture
    {
        public ObjList[] getMyTemplateList(String user, String pw)
        {
            ObjList a = new ObjList();
            a.setName(user + "'s plan");
            // Long.MAX_VALUE shows that the id crosses as a full 64-bit long rather than a
            // narrower number.
            a.setId(Long.MAX_VALUE);
            // The second bean has every field unset, which checks that null fields come back as
            // null.
            return new ObjList[] { a, new ObjList() };
        }

        public UdaStruct[] getUserData(String user, String pw, long processID)
        {
            UdaStruct u = new UdaStruct();
            u.setName("amount");
            u.setType("INTEGER");
            // The process ID is echoed as the value, so the test can see that the long argument
            // arrived.
            u.setValue(String.valueOf(processID));
            return new UdaStruct[] { u };
        }
    }

    static Object invoke(AxisServer server, Class<?> bean, String op, Object... args) throws Exception
    {
        Call call = (Call) new Service().createCall();
        call.setTransport(new LocalTransport(server));
        // Names the deployed service that the local transport dispatches to.
        call.setProperty(LocalTransport.REMOTE_SERVICE, "IFWebServices");
        // Only the bean type of this operation is registered. The QName's local part is the
        // class's simple name, ObjList or UdaStruct, in the urn:ifws namespace.
        call.registerTypeMapping(bean, new QName("urn:ifws", bean.getSimpleName()),
                BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.setOperationName(new QName("urn:ifws", op));
        call.setEncodingStyle(Constants.URI_SOAP11_ENC);
        call.addParameter("username", Constants.XSD_STRING, ParameterMode.IN);
        call.addParameter("password", Constants.XSD_STRING, ParameterMode.IN);
        // Only the getUserData call passes a third argument, so processid is declared only then,
        // keeping the declared parameters in step with args.
        if (args.length > 2)
            call.addParameter("processid", Constants.XSD_LONG, ParameterMode.IN);
        // The return type is a generic SOAP array, and the registered bean mapping lets Axis build
        // elements of the bean type, which the caller casts.
        call.setReturnType(Constants.SOAP_ARRAY);
        return call.invoke(args);
    }

    @Test
    void beansRoundTripThroughTheDeployedMappings() throws Exception
    {
        // The path is relative to the project root. Replacing the class name points the deployed
        // service at Fixture while keeping the descriptor's type mappings.
        String wsdd = Files.readString(Path.of("src/main/webapp/iflowws/WEB-INF/server-config.wsdd"))
                .replace("com.belnonex.iflow.webservices.IFWebServicesImpl", Fixture.class.getName());
        AxisServer server = new AxisServer(new FileProvider(new ByteArrayInputStream(wsdd.getBytes("UTF-8"))));

        ObjList[] plans = (ObjList[]) invoke(server, ObjList.class, "getMyTemplateList", "jdoe", "pw");
        assertEquals(2, plans.length);
        assertEquals("jdoe's plan", plans[0].getName());
        assertEquals(Long.MAX_VALUE, plans[0].getId());
        assertEquals(null, plans[1].getName());

        UdaStruct[] udas = (UdaStruct[]) invoke(server, UdaStruct.class, "getUserData", "jdoe", "pw", Long.valueOf(77));
        assertArrayEquals(new String[] { "amount", "INTEGER", "77" },
                new String[] { udas[0].getName(), udas[0].getType(), udas[0].getValue() });
    }
}
