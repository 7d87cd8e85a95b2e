/*
 * Stand-in for the ILOG JRules working memory (the commercial engine can't be had here), with
 * only the members rules.RulesEngineImpl calls. It holds the inserted objects and fires the rules
 * of its IlrRuleset (file format described there) in file order: for each rule of the packet (or
 * every rule), once per inserted object matching the rule's type (or once when it names none),
 * it evaluates the condition with the object bound to the rule's variable and, when true, runs
 * the action.
 */
package ilog.rules.engine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class IlrContext {

	private final IlrRuleset ruleset;
	private final List<Object> objects = new ArrayList<Object>();

	public IlrContext() {
		this(new IlrRuleset());
	}

	public IlrContext(IlrRuleset ruleset) {
		this.ruleset = ruleset;
	}

	public IlrRuleset getRuleset() {
		return ruleset;
	}

	public void insert(Object object) {
		objects.add(object);
	}

	/** Fires the rules of one packet; a packet that holds no rule is an error. */
	public int firePacket(String packet) {
		int found = 0;
		for (IlrRuleset.Rule rule : ruleset.rules)
			if (packet.equals(rule.packet))
				found++;
		if (found == 0)
			throw new IllegalArgumentException("No rule in packet " + packet);
		return fire(packet);
	}

	public int fireAllRules() {
		return fire(null);
	}

	/** Ends the working memory: its objects are released, the rule set is kept. */
	public void end() {
		objects.clear();
	}

	private int fire(String packet) {
		int fired = 0;
		Context cx = Context.enter();
		try {
			for (IlrRuleset.Rule rule : ruleset.rules) {
				if (packet != null && !packet.equals(rule.packet))
					continue;
				List<Object> bindings = new ArrayList<Object>();
				if (rule.matchType == null)
					bindings.add(null);
				else
					for (Object o : objects)
						if (typeNames(o.getClass()).contains(rule.matchType))
							bindings.add(o);
				for (Object o : bindings) {
					Scriptable scope = cx.initStandardObjects();
					if (rule.matchVar != null)
						ScriptableObject.putProperty(scope, rule.matchVar, Context.javaToJS(o, scope));
					if (rule.condition == null || Context.toBoolean(rule.condition.exec(cx, scope))) {
						rule.action.exec(cx, scope);
						fired++;
					}
				}
			}
		} finally {
			Context.exit();
		}
		return fired;
	}

	/** Simple and full names of the class, its superclasses and all their interfaces. */
	private static Set<String> typeNames(Class<?> c) {
		Set<String> names = new LinkedHashSet<String>();
		List<Class<?>> todo = new ArrayList<Class<?>>();
		todo.add(c);
		while (!todo.isEmpty()) {
			Class<?> t = todo.remove(0);
			if (t == null || !names.add(t.getName()))
				continue;
			names.add(t.getSimpleName());
			todo.add(t.getSuperclass());
			for (Class<?> i : t.getInterfaces())
				todo.add(i);
		}
		return names;
	}
}
