/*
 * STAND-IN for the EJB container (an application server with its JNDI naming service) whose
 * beans the workflow server's bean Java actions call; no such host can be had here. It runs in
 * the server's own JVM: iFlowEJBJavaAction.properties names this class as the NamingProvider,
 * and the context it gives answers lookup of one bound JNDI name,
 * com.belnonex.iflow.test.EjbProxyExample (the example bean of APITest's plan-commit bean
 * action), with a home whose create() gives a new bean: hello(name) answers "Hello, <name>!",
 * remove() ends the bean. Any other name is not bound (NameNotFoundException). As a remote
 * home is a stub, the home is a dynamic proxy of its home interface (an EJBHome), which answers
 * create() only.
 */
package ejbhost;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class EjbHostContextFactory implements InitialContextFactory
{
    /** The JNDI name the example bean's home is bound under. */
    private static final String EXAMPLE_NAME = "com.belnonex.iflow.test.EjbProxyExample";

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException
    {
        // lazy: no default context of its own to find; only lookup is answered
        return new InitialContext(true) {
            public Object lookup(String name) throws NamingException
            {
                if (!EXAMPLE_NAME.equals(name)) throw new NameNotFoundException(name + " is not bound");
                return Proxy.newProxyInstance(ExampleHome.class.getClassLoader(), new Class<?>[] {ExampleHome.class},
                    (home, method, args) -> {
                        if (method.getName().equals("create")) return new Example();
                        throw new UnsupportedOperationException(method.getName());
                    });
            }
        };
    }

    /** Home interface of the example bean. */
    public interface ExampleHome extends EJBHome
    {
        Example create();
    }

    /** The example bean; a removed bean answers no more calls. */
    public static class Example
    {
        private boolean removed;

        public String hello(String name)
        {
            if (removed) throw new IllegalStateException("the bean was removed");
            return "Hello, " + name + "!";
        }

        public void remove()
        {
            removed = true;
        }
    }
}
