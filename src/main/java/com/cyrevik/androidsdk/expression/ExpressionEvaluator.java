/*
 * Decides whether a token list, read as comparisons joined by and/or operators, holds for a map of
 * variables. The constructor copies the parallel type and text lists into arrays. evaluateFrom,
 * evaluateIdentifier, evaluateComparison and evaluateLogical each read one token and pass the next
 * index on. Joined comparisons group to the right with no precedence, so a and b or c means a &&
 * (b || c).
 */
package com.cyrevik.androidsdk.expression;

import java.util.Map;

public class ExpressionEvaluator {
    /**
     * Parallel to texts: index i holds the type of the token whose text is texts[i].
     */
    String[] types;
    String[] texts;
    Map<String, ?> variables;

    public ExpressionEvaluator(
        ExpressionTokenizer.TokenList tokens,
        Map<String, ?> variables)
    {
        this.variables = variables;
        this.types = tokens.types.toArray(new String[tokens.types.size()]);
        this.texts = tokens.texts.toArray(new String[tokens.texts.size()]);
    }

    public boolean evaluate() {
        // Any exception below turns into false here, such as a ClassCastException from a
        // non-Integer variable, a NumberFormatException from a literal, or an index past the end
        // when an operator is the last token; the step methods called directly let it propagate.
        try {
            return evaluateFrom(0);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean evaluateFrom(int index) {
        if (types.length == index) {
            return false;
        }
        // Each segment must start with an identifier; an empty list or any other first token gives
        // false.
        switch (types[index]) {
            case ("identifier"):
                return evaluateIdentifier(index + 1, texts[index]);
            default:
                return false;
        }
    }

    public boolean evaluateIdentifier(int index, String identifier) {
        if (types.length == index) {
            return false;
        }
        switch (types[index]) {
            case ("eval_operator"):
            case ("less_operator"):
            case ("more_operator"):
                return evaluateComparison(index + 1, identifier, types[index]);
            default:
                return false;
        }
    }

    public boolean evaluateComparison(int index, String identifier, String operator) {
        switch (types[index]) {
            case ("integer_literal"):
                // A missing variable gives false; a value of another type throws
                // ClassCastException.
                Integer left = (Integer)variables.get(identifier);
                if (left == null) {
                    return false;
                }
                switch (operator) {
                    case ("eval_operator"):
                        Integer right = Integer.valueOf(texts[index]);
                        return evaluateLogical(index + 1, left.equals(right));
                    case ("less_operator"):
                        right = Integer.valueOf(texts[index]);
                        return evaluateLogical(index + 1, left < right);
                    case ("more_operator"):
                        right = Integer.valueOf(texts[index]);
                        return evaluateLogical(index + 1, left > right);
                    default:
                        return false;
                }
            // Only eval_operator is handled for booleans and strings; other operators fall through
            // the following cases to default and give false.
            case ("bool_literal"):
                switch (operator) {
                    case ("eval_operator"):
                        Object boolLeft = variables.get(identifier);
                        Boolean boolRight = Boolean.valueOf(texts[index]);
                        // Compares references: Boolean.valueOf returns the shared TRUE or FALSE
                        // instance, as autoboxing does, so a map value boxed that way matches.
                        return evaluateLogical(index + 1, boolLeft == boolRight);
                }
            case ("string"):
                switch (operator) {
                    case ("eval_operator"):
                        Object stringLeft = variables.get(identifier);
                        // Every double quote is removed, so a literal text of "abc" with its
                        // quotes compares as abc; a variable absent from the map throws on the
                        // next line.
                        String stringRight = String.valueOf(texts[index]).replace("\"", "");
                        return evaluateLogical(index + 1, stringLeft.equals(stringRight));
                }
            default:
                return false;
        }
    }

    public boolean evaluateLogical(int index, boolean leftEvaluated) {
        // At the end the last comparison is the result; any token after it other than and/or gives
        // false.
        if (types.length == index) {
            return leftEvaluated;
        }
        // The right side is evaluated only when the left side does not decide the result, so a
        // true left side of an or holds even if the right side fails.
        switch (types[index]) {
            case ("and_operator"):
                return leftEvaluated && evaluateFrom(index + 1);
            case ("or_operator"):
                return leftEvaluated || evaluateFrom(index + 1);
            default:
                return false;
        }
    }
}
