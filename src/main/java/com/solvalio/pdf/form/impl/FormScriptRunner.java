package com.solvalio.pdf.form.impl;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.choice.AcroForm;
import com.solvalio.pdf.form.choice.AcroFormModel;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.util.ScriptHost;
import com.solvalio.scripting.field.FieldScriptable;
import com.solvalio.scripting.field.ScriptField;
import com.solvalio.viewer.actions.JavaScriptAction;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs the script of a JavaScript action with the fields of a form and a script host.
 */
public class FormScriptRunner {
	/** Instructions a script may run before it is stopped. */
	private static final int INSTRUCTION_LIMIT = 20000000;

	/** Interpreted contexts that count instructions, so a looping script is stopped. */
	private static final ContextFactory FACTORY = new ContextFactory() {
		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			cx.setOptimizationLevel(-1);
			cx.setInstructionObserverThreshold(100000);
			return cx;
		}

		@Override
		protected void observeInstructionCount(Context cx, int count) {
			int[] used = (int[]) cx.getThreadLocal(FormScriptRunner.class);
			if (used != null && (used[0] += count) > INSTRUCTION_LIMIT) {
				throw new IllegalStateException("The script runs too long"); //$NON-NLS-1$
			}
		}
	};

	private static Script library;

	/**
	 * @param action
	 *            the action whose script runs
	 * @param form
	 *            the form whose fields the script sees, or null
	 * @param host
	 *            the host of the app and document objects
	 * @param title
	 *            the title shown by dialogs the script opens
	 * @throws PDFException
	 *             if the script fails
	 */
	public static void run(JavaScriptAction action, AcroFormModel form, ScriptHost host, String title) throws PDFException {
		Vector scripts = new Vector();
		scripts.add(action);
		execute(scripts, form, null, "Action", null, host, title); //$NON-NLS-1$
	}

	/**
	 * Runs the scripts of a field trigger (calculate, format, keystroke, validate) with an event
	 * whose target is the field.
	 * 
	 * @param field
	 *            the field
	 * @param eventName
	 *            the event name scripts see, e.g. Calculate
	 * @param actions
	 *            the actions of the trigger; JavaScript actions run in order
	 * @param value
	 *            the value the event starts with
	 * @return the event, as the scripts left it
	 * @throws PDFException
	 *             if a script fails
	 */
	public static ScriptField runFieldScripts(FormField field, String eventName, Vector actions, Object value) throws PDFException {
		return execute(actions, field.getAcroForm(), field, eventName, value, null, null);
	}

	private static ScriptField execute(Vector actions, final AcroForm form, FormField target, String eventName, Object value, final ScriptHost host, final String title) throws PDFException {
		Context cx = FACTORY.enterContext();
		Object old = cx.getThreadLocal(FormScriptRunner.class);
		if (old == null) {
			cx.putThreadLocal(FormScriptRunner.class, new int[1]);
		}
		try {
			final ScriptableObject scope = cx.initSafeStandardObjects();
			ScriptableObject.defineClass(scope, FieldScriptable.class);
			ScriptableObject.defineClass(scope, ScriptField.class);
			ScriptableObject.putProperty(scope, "getField", new BaseFunction() { //$NON-NLS-1$
				private static final long serialVersionUID = 1L;

				@Override
				public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
					FormField f = form != null && args.length > 0 ? form.getField(Context.toString(args[0])) : null;
					return f != null ? wrap(c, scope, f) : null;
				}
			});
			Scriptable app = cx.newObject(scope);
			ScriptableObject.putProperty(app, "alert", new BaseFunction() { //$NON-NLS-1$
				private static final long serialVersionUID = 1L;

				@Override
				public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
					if (host != null && host.getViewer() != null && !GraphicsEnvironment.isHeadless() && args.length > 0) {
						JOptionPane.showMessageDialog(host.getViewer(), Context.toString(args[0]), title, JOptionPane.WARNING_MESSAGE);
					}
					return Integer.valueOf(1);
				}
			});
			ScriptableObject.putProperty(scope, "app", app); //$NON-NLS-1$

			ScriptField event = new ScriptField(value);
			event.setParentScope(scope);
			event.setPrototype(ScriptableObject.getClassPrototype(scope, "Event")); //$NON-NLS-1$
			ScriptableObject.putProperty(event, "name", eventName); //$NON-NLS-1$
			ScriptableObject.putProperty(event, "willCommit", Boolean.valueOf(!"Keystroke".equals(eventName))); //$NON-NLS-1$ //$NON-NLS-2$
			ScriptableObject.putProperty(event, "change", ""); //$NON-NLS-1$ //$NON-NLS-2$
			ScriptableObject.putProperty(event, "target", target != null ? wrap(cx, scope, target) : null); //$NON-NLS-1$
			ScriptableObject.putProperty(scope, "event", event); //$NON-NLS-1$

			getLibrary(cx).exec(cx, scope);
			for (int i = 0; actions != null && i < actions.size(); i++) {
				if (actions.get(i) instanceof JavaScriptAction && ((JavaScriptAction) actions.get(i)).getScript() != null) {
					cx.evaluateString(scope, ((JavaScriptAction) actions.get(i)).getScript(), eventName, 1, null);
				}
			}
			return event;
		} catch (RhinoException e) {
			throw new PDFException("Script error: " + e.getMessage(), e); //$NON-NLS-1$
		} catch (IllegalStateException e) {
			throw new PDFException(e.getMessage(), e);
		} catch (ReflectiveOperationException e) {
			throw new PDFException(e.getMessage(), e);
		} finally {
			if (old == null) {
				cx.removeThreadLocal(FormScriptRunner.class);
			}
			Context.exit();
		}
	}

	private static Scriptable wrap(Context cx, Scriptable scope, FormField field) {
		return cx.newObject(scope, "Field", new Object[] { field }); //$NON-NLS-1$
	}

	private static synchronized Script getLibrary(Context cx) throws PDFException {
		if (library == null) {
			InputStream in = FormScriptRunner.class.getResourceAsStream("AForm.js"); //$NON-NLS-1$
			if (in == null) {
				throw new PDFException("AForm.js not found"); //$NON-NLS-1$
			}
			try {
				library = cx.compileString(new String(in.readAllBytes(), StandardCharsets.UTF_8), "AForm.js", 1, null); //$NON-NLS-1$
				in.close();
			} catch (IOException e) {
				throw new PDFException(e.getMessage(), e);
			}
		}
		return library;
	}
}
