/*
 * Stand-in for JACOB's com.jacob.activeX.ActiveXComponent (a COM automation object reached by its
 * ProgID; JACOB's native part and the Windows COM servers can't be had here). The ProgID
 * "Library.Class" names the Java stand-in class library.Class (lower-case package), e.g.
 * "VMAE.DataCollection" is vmae.DataCollection; invoke calls its public method of that name with
 * the Variant arguments, the way COM late binding dispatches by name.
 */
package com.jacob.activeX;

import com.jacob.com.Variant;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActiveXComponent {

	private Object object;

	public ActiveXComponent(String progId) {
		int dot = progId.lastIndexOf('.');
		String className = progId.substring(0, dot + 1).toLowerCase() + progId.substring(dot + 1);
		try {
			object = Class.forName(className).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Can't get object clsid from progid " + progId, e);
		}
	}

	public Variant invoke(String name, Variant[] args) {
		for (Method m : object.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					return (Variant) m.invoke(object, (Object[]) args);
				} catch (InvocationTargetException e) {
					throw new RuntimeException("Invoke of: " + name + " failed: " + e.getCause(), e.getCause());
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new RuntimeException("Can't map name to dispid: " + name);
	}
}
