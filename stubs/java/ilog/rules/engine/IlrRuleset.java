/*
 * Stand-in for the ILOG JRules rule set (the commercial engine can't be had here), with only the
 * members rules.RulesEngineImpl calls. It reads a plain rule file, one rule after another:
 *
 *   # comment
 *   rule <name>
 *     packet <packet name>          (optional; the rule then fires only with its packet)
 *     match <type> <variable>       (optional; the rule fires once for each inserted object of
 *                                    that class or interface, simple or full name, bound to
 *                                    <variable>)
 *     when <JavaScript condition>   (optional, may go on over several lines up to "then")
 *     then <JavaScript statements>  (may go on over several lines up to "end")
 *   end
 *
 * Conditions and actions are JavaScript (Rhino), compiled when the file is parsed.
 * config/rules/discount.rules is a sample.
 */
package ilog.rules.engine;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;

public class IlrRuleset {

	/** One parsed rule. */
	static class Rule {
		String name, packet, matchType, matchVar;
		Script condition, action;
	}

	private String name;
	final List<Rule> rules = new ArrayList<Rule>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Parses the rule file into this rule set; false (and no rules) when it can't be read or parsed. */
	public boolean parseFileName(String fileName) {
		List<Rule> parsed = new ArrayList<Rule>();
		Context cx = Context.enter();
		try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
			Rule rule = null;
			StringBuilder when = null, then = null;
			int lineNo = 0, whenLine = 0, thenLine = 0;
			String line;
			while ((line = in.readLine()) != null) {
				lineNo++;
				String text = line.trim();
				String word = text.split("\\s+", 2)[0];
				String rest = text.length() > word.length() ? text.substring(word.length()).trim() : "";
				if (rule == null) {
					if (text.length() == 0 || text.startsWith("#"))
						continue;
					if (!word.equals("rule") || rest.length() == 0)
						return false;
					rule = new Rule();
					rule.name = rest;
					when = then = null;
				} else if (word.equals("end") && rest.length() == 0) {
					if (then == null)
						return false;
					String src = fileName + ":" + rule.name;
					rule.condition = when == null ? null : cx.compileString(when.toString(), src, whenLine, null);
					rule.action = cx.compileString(then.toString(), src, thenLine, null);
					parsed.add(rule);
					rule = null;
				} else if (then != null) {
					then.append(line).append('\n');
				} else if (word.equals("then")) {
					then = new StringBuilder(rest).append('\n');
					thenLine = lineNo;
				} else if (when != null) {
					when.append(' ').append(text);
				} else if (word.equals("when")) {
					when = new StringBuilder(rest);
					whenLine = lineNo;
				} else if (word.equals("packet") && rest.length() > 0) {
					rule.packet = rest;
				} else if (word.equals("match") && rest.split("\\s+").length == 2) {
					rule.matchType = rest.split("\\s+")[0];
					rule.matchVar = rest.split("\\s+")[1];
				} else if (text.length() > 0 && !text.startsWith("#")) {
					return false;
				}
			}
			if (rule != null)
				return false;
			rules.clear();
			rules.addAll(parsed);
			return true;
		} catch (Exception e) {
			// unreadable file or a condition/action that does not compile
			return false;
		} finally {
			Context.exit();
		}
	}
}
