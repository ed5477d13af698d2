package app.config;

import app.config.dialog.DialogConfig;
import app.model.Names;
import app.model.Table;
import neat.pool.DualMap;
import neat.pool.Errors;
import neat.pool.PooledArrayList2;
import neat.pool.PooledHashMap;
import neat.pool.PooledInteger;
import neat.pool.PooledStringBuilder;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.Recyclable;

// mostly for dialog (with branching/logic)
public abstract class ScriptRunner implements Recyclable {
	
	private DualMap program = null;
	private PooledHashMap variables = null;
	private DialogConfig script = null;
	
	private PooledHashMap labels = null; // label name -> position
	private PooledArrayList2 callStack = null; // stack of indices
	
	public ScriptRunner() {
		
	}
	
	public void load(DialogConfig config) {
		this.reset();
		
		script = config;
		
		// copy the commands and their arguments into our program
		
		if (script.commands == null) {
			throw new RuntimeException(unscramble("")+config);
		}
		
		int len = script.commands.size();
		for (int i = 0; i < len; i++) {
			TextBuffer key = script.commands.keyAt(i);
			Object val = script.commands.get(i);
			
			if (val instanceof TextBuffer) {
				// copy so we don't mess with the original contents
				program.addPair(key.duplicate(), ((TextBuffer)val).duplicate());
			} else if (val instanceof Table) {
				PooledHashMap map = PooledHashMap.obtain();
				
				Table value = (Table)val;
				Poolable keySet = value.keys();
				while (keySet.isInUse()) {
					TextBuffer keyString = (TextBuffer)keySet.getValue();
					TextBuffer vVal = value.lookup(keyString);
					
					map.remove(keyString, vVal);
				}
				
				keySet.delete();
				
				program.addPair(key.duplicate(), map); // copy the key
			} else {
				throw new RuntimeException(unscramble("")+val);
			}
		}
		
		// store any new variables
		if (script.variables != null) {
			Poolable vkeys = script.variables.keys();
			while (vkeys.isInUse()) {
				TextBuffer k = (TextBuffer)vkeys.getValue(); // we must duplicate these
				TextBuffer v = script.variables.lookup(k);
				variables.remove(k.duplicate(), v.duplicate());
			}
			vkeys.delete();
		}
		
		// build label map
		this.buildLabels();
	}
	public void reset() {
		this.clearState();
		
		// clear program data
		program.clear();
		variables.clear();
		if (script != null) {
			script.delete();
			script = null;
		}
	}
	
	public TextBuffer currentValue() { // current value of the loaded script
		return (script == null) ? null : script.getValue();
	}
	
	protected void buildLabels() {
		int len = program.size();
		for (int i = 0; i < len; i++) {
			TextBuffer key = (TextBuffer)program.getFirstAt(i);
			if (key.equals(Names.COMMAND__LABEL)) {
				TextBuffer val = (TextBuffer)program.getSecondAt(i);
				labels.remove(val.duplicate(), PooledInteger.obtain(i)); // label name = position
			}
		}
		
		// push this program onto callstack
		callStack.add(PooledInteger.obtain(0));
	}
	
	protected void clearState() {
		labels.clear();
		callStack.clear();
	}
	
	public boolean hasVariable(TextBuffer key) {
		return labels.hasKey(key);
	}
	
	public void jumpTo(TextBuffer label) { // jumps to the label (doubling as "goto")
		PooledInteger pos = (PooledInteger)labels.get(label);
		if (pos == null) {
			return;
		}
		
		this.returnTo(pos.getValue()); // move the current callstack level to this point
	}
	
	public void restart() {
		this.returnTo(0);
	}
	
	private void returnTo(int step) // internal worker, sets one callstack level to 'step'
	{
		PooledInteger val = (PooledInteger)callStack.peek();
		if (val == null) {
			return;
		}
		
		val.setValue(step);
		this.onStep(); // for callbacks
	}
	
	public void callLabel(TextBuffer label) {
		PooledInteger pos = (PooledInteger)labels.get(label);
		if (pos == null) {
			return;
		}
		
		callAt(pos.getValue());
	}
	
	private void callAt(int step) // encountered label is added to callstack, so that we can return later (or end)
	{
		PooledInteger pos = PooledInteger.obtain(step);
		callStack.add(pos);
		this.onStep(); // for callbacks
	}
	
	protected void returnFromCall()
	{
		callStack.pop(); // pop the currently active stack-level
		this.onStep(); // for callbacks
	}
	
	public void endScript()
	{
		callStack.clear(); // clear the callstack
		this.onStep(); // for callbacks
	}
	
	// executes the next instruction
	// returns true if advance was allowed, otherwise no step was allowed (end of stack)
	public boolean step(PooledStringBuilder result)
	{
		// step uses the top callstack-level
		PooledInteger cs = (PooledInteger)callStack.peek();
		if (cs == null) {
			return false;
		}
		
		int pos = cs.getValue();
		if (pos < 0 || pos >= program.size()) {
			return false;
		}
		
		cs.setValue(pos+1); // move forward
		TextBuffer k = (TextBuffer)program.getFirstAt(pos);
		Object v = program.getSecondAt(pos);
		
		boolean exec = false;
		if (v instanceof TextBuffer) {
			exec = executeSimple(k, (TextBuffer)v, result);
		} else if (v instanceof PooledHashMap) {
			exec = executeCommand(k, (PooledHashMap)v, result);
		}
		
		if (!exec) { // if we had to stop execution, reset our position
			cs.setValue(pos);
		}
		
		return true;
	}
	
	// label is the only command that does nothing
	protected boolean executeSimple(TextBuffer key, TextBuffer val, PooledStringBuilder result)
	{
		if (key.equals(Names.COMMAND__T)) { // write text
			result.append(val);
		} else if (key.equals(Names.COMMAND__GET)) // read from some variable
		{
			// if our variables don't have the requested string, ignore
			TextBuffer vValue = (TextBuffer)variables.get(val);
			if (vValue != null) {
				result.append(vValue);
			}
		} else if (key.equals(Names.COMMAND__LABEL)) {
			return true;
		} else if (key.equals(Names.COMMAND__GO)) {
			// setup pos for jump
			jumpTo(val);
		} else if (key.equals(Names.COMMAND__CALL)) {
			// setup pos for call
			callLabel(val);
		} else if (key.equals(Names.COMMAND__CALL_RETURN)) {
			// setup pos for return
			returnFromCall();
		} else if (key.equals(Names.COMMAND__END)) {
			// forget the callstack, basically clears entire stack
			endScript();
		} else {
			throw new RuntimeException(unscramble("")+key+unscramble("")+val);
		}
		
		return true;
	}
	
	protected boolean executeCommand(TextBuffer key, PooledHashMap val, PooledStringBuilder result)
	{
		if (key.equals(Names.COMMAND__SET))
		{
			// get variable name
			TextBuffer vName = (TextBuffer)val.get(Names.COMMAND__SET__VARIABLE);
			if (vName == null) {
				return true; // do nothing - this is still handled
			}
			
			// get the value
			TextBuffer vValue = (TextBuffer)val.get(Names.COMMAND__SET__VALUE);
			if (vValue == null) // try to get the value of another variable
			{
				TextBuffer vOtherSlot = (TextBuffer)val.get(Names.COMMAND__SET__OTHER_VARIABLE);
				if (vOtherSlot == null) {
					return true; // unhandled
				}
				
				vValue = getVariable(vOtherSlot); // now we have the value, if we could get it
				if (vValue == null) {
					return true; // unhandled
				}
			}
			
			// we have name and value - now we can set
			setVariable(vName, vValue);
		} else if (key.equals(Names.COMMAND__ADD)) // append the given value to the given variable
		{
			// get name of the variable
			TextBuffer vName = (TextBuffer)val.get(Names.COMMAND__ADD__VARIABLE);
			if (vName == null) {
				return true; // end of command
			}
			
			// get the value to append (ignore any other value part, if any)
			TextBuffer vValue = (TextBuffer)val.get(Names.COMMAND__ADD__VALUE);
			if (vValue == null) {
				TextBuffer vOtherSlot = (TextBuffer)val.get(Names.COMMAND__ADD__OTHER_VARIABLE);
				
				if (vOtherSlot == null) {
					return true; // if no value, end command
				}
				
				// get the value of the other-variable
				vValue = getVariable(vOtherSlot);
				if (vValue == null) {
					return true; // if we can't get value of dependency-variable, give up
				}
			}
			
			// we now have any variable-name and value
			PooledStringBuilder bld = PooledStringBuilder.obtain();
			
			// make the new value
			TextBuffer prevVal = getVariable(vName);
			if (prevVal != null) {
				bld.append(prevVal);
			}
			
			// add
			bld.append(vValue);
			
			TextBuffer newValue = bld.snapshot();
			setVariable(vName, newValue);
			newValue.delete();
		} else if (key.equals(Names.COMMAND__COUNT))
		{
			// get name of the variable to modify
			TextBuffer vName = (TextBuffer)val.get(Names.COMMAND__COUNT__VARIABLE);
			if (vName == null) {
				return true; // end of command
			}
			
			// get the value to use in arithmetic (ignore any other value part, if any)
			TextBuffer vOperand = (TextBuffer)val.get(Names.COMMAND__COUNT__VALUE);
			if (vOperand == null) {
				TextBuffer vOtherSlot = (TextBuffer)val.get(Names.COMMAND__COUNT__OTHER_VARIABLE);
				
				if (vOtherSlot == null) {
					return true; // if no value, end command
				}
				
				// get the value of the other-variable
				vOperand = getVariable(vOtherSlot);
				if (vOperand == null) {
					return true; // if we can't get value of dependency-variable, give up
				}
			}
			
			// we now have any variable-name and value
			
			// get the operation to perform
			TextBuffer vOperation = (TextBuffer)val.get(Names.COMMAND__COUNT__OPERATION);
			if (vOperation == null || vOperation.getLength() <= 0) {
				return true; // if we get no operation, end command
			}
			
			// get the current value to modify
			TextBuffer vPrevValue = getVariable(vName);
			
			TextBuffer newValue = null;
			
			// compute
			int operand = Errors.parseInt(vOperand, 0);
			int varVal = Errors.parseInt(vPrevValue, 0); // defaults to 0
			int newVal = 0; // modified value
			char oper = vOperation.charAt(0);
			if (oper == '+') // add
			{
				newVal = varVal+operand; // combine
			} else if (oper == '-') { // subtract
				newVal = varVal-operand;
			} else if (oper == '*') {
				newVal = varVal*operand;
			} else if (oper == '/') {
				if ((operand != 0)) {
					newVal = varVal/operand;
				} else {
					newVal = varVal;
				}
			} else if (oper == '%') // modulo
			{
				if (operand != 0) {
					newVal = varVal%operand;
				} else {
					newVal = varVal;
				}
			} else if (oper == '|') // bitwise OR
			{
				newVal = varVal|operand;
			} else if (oper == '&') // bitwise AND
			{
				newVal = varVal&operand;
			} else if (oper == '^') // bitwise XOR
			{
				newVal = varVal^operand;
			} else {
				newVal = varVal;
			}
			
			newValue = TextBuffer.fromInt(newVal);
			
			// set variable value
			setVariable(vName, newValue);
			newValue.delete();
		} else if (key.equals(Names.COMMAND__IF))
		{
			// get the variable we're testing
			TextBuffer vName = (TextBuffer)val.get(Names.COMMAND__IF__VARIABLE);
			
			TextBuffer vPrevValue = null;
			if (vName != null) {
				vPrevValue = (TextBuffer)variables.get(vName);
			}
			
			if (vPrevValue == null) // if no variable name, or no value, ignore command
			{
				return true;
			}
			
			TextBuffer label = (TextBuffer)val.get(Names.COMMAND__IF__GO); // label to jump to
			if (label == null) {
				return true; // we are never going to jump to a specific label
			}
			
			// decide whether the following arguments are true or false, then run the appropriate thing
			
			boolean success = false;
			
			TextBuffer vCompValue = null;
			
			// test as equals
			vCompValue = (TextBuffer)val.get(Names.COMMAND__IF__EQUALS);
			if (vCompValue != null) {
				if (vCompValue.equals(vPrevValue)) {
					success = true;
				}
				
				if (success) {
					// set the current pos
					jumpTo(label);
				}
				
				return true;
			}
			
			// test as fit
			vCompValue = (TextBuffer)val.get(Names.COMMAND__IF__FIT);
			if (vCompValue != null)
			{
				int prevInt = Errors.parseInt(vCompValue);
				if (vPrevValue.getLength() <= prevInt) {
					success = true;
				}
				
				if (success) {
					// set the current position
					jumpTo(label);
				}
				
				return true;
			}
		} else {
			throw new RuntimeException(unscramble("")+key+unscramble("")+val);
		}
		
		return true;
	}
	
	// hook for subclasses, called after the position changes
	protected void onStep() {	
	
	}
	
	public void setVariable(TextBuffer name, TextBuffer value)
	{
		// remove the previous mapping
		variables.removeEntry(name);
		
		// place copies of name and value
		variables.remove(name.duplicate(), value.duplicate());
	}
	
	public TextBuffer getVariable(TextBuffer name)
	{
		return (TextBuffer)variables.get(name);
	}

	public void removeVariable(TextBuffer name)
	{
		variables.removeEntry(name);
	}
	
	public abstract void delete();
	
	public void reuse() {
		program = DualMap.obtain();
		variables = PooledHashMap.obtain();
		
		labels = PooledHashMap.obtain();
		callStack = PooledArrayList2.obtain();
	}
	
	public void recycle() {
		this.reset(); // return values, clear references
		
		// destroy references
		program.delete();
		program = null;
		variables.delete();
		variables = null;
		
		labels.delete();
		labels = null;
		callStack.delete();
		callStack = null;
	}
	
	// decodes an XOR-obfuscated string literal
	private static String unscramble(String str)
	{
		boolean t = 1<str.length();
		char c[] = str.toCharArray();
		for (int i = 0;;)
		{
			if (t)
			{
				if (i >= c.length)
				{
					break;
				}
				t = false;
				continue;
			}
			int g = 0;
			switch(i%5)
			{
				case 0: g = 0x6c;
				break;
				
				case 1: g = 0x3d;
				break;
				
				case 2: g = 0x49;
				break;
				
				case 3: g = 0x67;
				break;
				
				default:
				g = 0x32;
			}
			c[i] ^= g;
			if (c.length != 0)
			{
				t = true;
				i++;
			}
		}
		return new String(c);
	}
}
