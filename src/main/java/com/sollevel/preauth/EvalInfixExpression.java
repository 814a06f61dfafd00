/*
 * Evaluates a boolean expression given as a token array, built from OR, AND and NOT over the words
 * true and false, with parentheses. evalInfix first reorders the tokens into postfix with an
 * operator stack, where NOT binds tightest, then AND, then OR. It then evaluates the postfix
 * tokens with a value stack. Malformed input does not throw: each stage logs its exception, and
 * evaluation then yields false.
 */
package com.sollevel.preauth;

import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.Stack;

public class EvalInfixExpression {

    private final static String TAG = "EvalInfixExpression";
    private final static ArrayList<String> operators = new ArrayList<String>() {{add("OR"); add("AND");add("NOT"); }};
    /**
     * A token is an operand when it occurs within this string, so both true and false qualify;
     * evaluatePostfix pushes true only for the exact token true.
     */
    private final static String operands = "true false";


    public static Boolean evalInfix(String[] infix) {
        return evaluatePostfix(convert2Postfix(infix));
    }

    /**
     * Example: [true, OR, NOT, false, AND, true] becomes [true, false, NOT, true, AND, OR],
     * because AND pops the stacked NOT but not the lower OR.
     */
    public static String[] convert2Postfix(String[] tokens) {
        Stack<String>      stack = new Stack<String>();
        ArrayList<String> out   = new ArrayList<String>();
        try{
            for(String token : tokens){
                if(isOperator(token)) {
                    // A NOT never pops earlier operators, so NOT NOT x stacks both and applies
                    // them right to left; equal precedence pops first, which makes AND and OR
                    // left-associative.
                    while(!"NOT".equals(token) && !stack.isEmpty() && !"(".equals(stack.peek()) && EvalInfixExpression.operatorGreaterOrEqual(stack.peek(), token)){
                        out.add(stack.pop());
                    }
                    stack.push(token);
                } else if("(".equals(token)) {
                    stack.push(token);
                } else if(")".equals(token)) {
                    while(!stack.isEmpty() && !"(".equals(stack.peek())){
                        out.add(stack.pop());
                    }
                    // An unmatched ")" flushes the stack without popping anything more; a leftover
                    // "(" is appended at the end and skipped by evaluatePostfix as neither operand
                    // nor operator.
                    if(!stack.isEmpty()) {
                        stack.pop();
                    }
                } else {
                    out.add(token);
                }
            }

            while(!stack.empty()) {
                out.add(stack.pop());
            }
        }
        catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        return out.toArray(new String[out.size()]);
    }

    /**
     * AND and OR pop two values and NOT pops one. Too few values makes pop throw, which is caught
     * and gives false, as does an empty array. If extra values remain, only the top one is
     * returned.
     */
    public static Boolean evaluatePostfix(String[] postfixExpr) {
        Boolean ret = false;
        try{
            Stack<Boolean>  stack = new Stack<Boolean>();
            for(String token : postfixExpr){
                if (isOperand(token)) {
                    Boolean t = false;
                    if (token.equals("true")) {
                        t = true;
                    }
                    stack.push(t);
                } else if (isOperator(token)) {
                    if (token.equals("AND")) {
                        Boolean op1 = stack.pop();
                        Boolean op2 = stack.pop();
                        Boolean result = (op1 && op2);
                        stack.push(result);
                    }
                    else if (token.equals("OR")) {
                        Boolean op1 = stack.pop();
                        Boolean op2 = stack.pop();
                        Boolean result = (op1 || op2);
                        stack.push(result);
                    }
                    else if (token.equals("NOT")) {
                        Boolean op = stack.pop();
                        Boolean result = !op;
                        stack.push(result);
                    }
                }
            }
            ret =  stack.pop();
        }
        catch (Exception e){
            Log.e(TAG, e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Unknown operators get 0, below OR.
     */
    private static int getPrecedence(String operator) {
	    int ret = 0;
	    if(operator.equals("OR"))
		    ret = 1;
        else if(operator.equals("AND"))
            ret = 2;
        else if(operator.equals("NOT"))
                ret = 3;
	    return ret;
	}

    private static boolean operatorGreaterOrEqual(String op1, String op2) {
        return(EvalInfixExpression.getPrecedence(op1) >= EvalInfixExpression.getPrecedence(op2));
    }

    public static boolean isOperator(String val) {
        return operators.contains(val);
    }

    private static boolean isOperand(String val) {
        return operands.indexOf(val)>=0;
    }
}
