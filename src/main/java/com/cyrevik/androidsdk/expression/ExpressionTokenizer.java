/*
 * Splits a byte array into typed tokens, such as identifiers, literals and comparison operators,
 * with a table-driven state machine. The static tables are built once at class load and are
 * indexed by state or transition number, so they must stay consistent with one another. tokenize
 * walks the input one byte at a time. It uses the current state's character ranges to pick a
 * transition, then runs that transition's action codes, which mark token bounds and append tokens
 * to a TokenList. It backs pos up when a token ended before the byte just read.
 */
package com.cyrevik.androidsdk.expression;

import java.util.ArrayList;
import java.util.List;

public class ExpressionTokenizer {
    /**
     * Flat store of action groups, each a count followed by that many action codes; preActions,
     * postActions and actionRefs hold offsets of groups in it.
     */
    private static final byte[] actionTable = createActionTable();
    /**
     * Per state, the offset in rangeChars where its single characters start; its low-high pairs
     * follow right after them.
     */
    private static final short[] rangeOffsets = createRangeOffsets();
    private static final char[] rangeChars = createRangeChars();
    /**
     * Per state, how many single characters precede its pairs; pairSizes gives how many inclusive
     * low-high pairs follow.
     */
    private static final byte[] rangeSizes = createRangeSizes();
    private static final byte[] pairSizes = createPairSizes();
    /**
     * Per state, its first slot in nextStates; slots run singles, then pairs, then one default
     * slot for a byte matching neither.
     */
    private static final short[] rangeIndexes = createRangeIndexes();
    private static final byte[] nextStates = createNextStates();
    /**
     * Transition number to the state it enters.
     */
    private static final byte[] nextClasses = createNextClasses();
    /**
     * Transition number to the offset of its action group in actionTable; zero means the
     * transition runs no actions.
     */
    private static final byte[] actionRefs = createActionRefs();
    /**
     * Per state, the group run after a transition enters it; preActions holds the group run before
     * each byte is scanned in it.
     */
    private static final byte[] postActions = createPostActions();
    private static final byte[] preActions = createPreActions();
    /**
     * Per state, the transition taken at end of input plus one, or zero for none.
     */
    private static final short[] acceptStates = createAcceptStates();

    private static byte[] createActionTable() {
        return new byte[] {
                0, 1, 0, 1, 1, 1, 2, 1, 8, 1, 9, 1, 10, 1, 11, 1, 12, 1, 13, 1, 14, 1, 15, 1, 16, 1, 17, 1, 18, 2, 2, 3, 2, 2, 4, 2, 2, 5, 2, 2, 6, 2, 2, 7
        };
    }

    private static short[] createRangeOffsets() {
        return new short[] {
                0, 0, 6, 13, 15, 17, 41, 44, 46, 54, 61, 62, 71, 80, 89, 98, 107, 116, 125, 134, 143, 152, 161
        };
    }

    private static char[] createRangeChars() {
        return new char[] {
                '0', '9', 'A', 'Z', 'a', 'z', '"', '0', '9', 'A', 'Z', 'a', 'z', '0', '9', '0', '9', ' ', '"', '+', '-', '<', '=', '>', 'A', 'F',
                'L', 'T', '_', 'a', 'f', 'l', 't', '\t', '\r', '0', '9', 'B', 'Z', 'b', 'z', '.', '0', '9', '0', '9', '.', '_', '0', '9', 'A',
                'Z', 'a', 'z', '_', '0', '9', 'A', 'Z', 'a', 'z', '=', 'N', '_', 'n', '0', '9', 'A', 'Z', 'a', 'z', 'D', '_', 'd', '0', '9',
                'A', 'Z', 'a', 'z', 'A', '_', 'a', '0', '9', 'B', 'Z', 'b', 'z', 'L', '_', 'l', '0', '9', 'A', 'Z', 'a', 'z', 'S', '_', 's',
                '0', '9', 'A', 'Z', 'a', 'z', 'E', '_', 'e', '0', '9', 'A', 'Z', 'a', 'z', 'I', '_', 'i', '0', '9', 'A', 'Z', 'a', 'z', 'K',
                '_', 'k', '0', '9', 'A', 'Z', 'a', 'z', 'E', '_', 'e', '0', '9', 'A', 'Z', 'a', 'z', 'R', '_', 'r', '0', '9', 'A', 'Z', 'a',
                'z', 'U', '_', 'u', '0', '9', 'A', 'Z', 'a', 'z', 'E', '_', 'e', '0', '9', 'A', 'Z', 'a', 'z', 0
        };
    }

    private static byte[] createRangeSizes() {
        return new byte[] {
                0, 0, 1, 0, 0, 16, 1, 0, 2, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
        };
    }

    private static byte[] createPairSizes() {
        return new byte[] {
                0, 3, 3, 1, 1, 4, 1, 1, 3, 3, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
        };
    }

    private static short[] createRangeIndexes() {
        return new short[] {
                0, 0, 4, 9, 11, 13, 34, 37, 39, 45, 50, 52, 59, 66, 73, 80, 87, 94, 101, 108, 115, 122, 129
        };
    }

    private static byte[] createNextStates() {
        return new byte[] {
                0, 0, 0, 1, 2, 0, 0, 0, 1, 3, 1, 5, 4, 6, 7, 8, 8, 10, 11, 12, 13, 15, 16, 17, 14, 13, 15, 16, 17, 6, 9, 14, 14, 1, 19, 3, 18, 5, 20, 19, 14, 9, 14, 14, 18, 14, 14, 14, 14, 21, 23, 22, 25, 14, 25, 14, 14, 14, 24, 26, 14, 26, 14, 14, 14, 24, 27, 14, 27, 14, 14, 14, 24, 28, 14, 28, 14, 14, 14, 24, 29, 14, 29, 14, 14, 14, 24, 30, 14, 30, 14, 14, 14, 24, 31, 14, 31, 14, 14, 14, 24, 32, 14, 32, 14, 14, 14, 24, 33, 14, 33, 14, 14, 14, 24, 34, 14, 34, 14, 14, 14, 24, 35, 14, 35, 14, 14, 14, 24, 36, 14, 36, 14, 14, 14, 24, 0
        };
    }

    private static byte[] createNextClasses() {
        return new byte[] {
                2, 0, 5, 6, 5, 7, 5, 1, 3, 8, 5, 10, 5, 11, 9, 13, 17, 20, 5, 4, 5, 5, 5, 5, 5, 12, 9, 14, 15, 16, 9, 18, 19, 9, 21, 22, 9
        };
    }

    private static byte[] createActionRefs() {
        return new byte[] {
                0, 0, 13, 5, 25, 0, 15, 0, 0, 5, 9, 0, 11, 0, 41, 0, 0, 0, 17, 0, 19, 27, 21, 7, 23, 0, 38, 0, 0, 0, 32, 0, 0, 35, 0, 0, 29
        };
    }

    private static byte[] createPostActions() {
        return new byte[] {
                0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
    }

    private static byte[] createPreActions() {
        return new byte[] {
                0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
    }

    private static short[] createAcceptStates() {
        return new short[] {
                0, 0, 0, 0, 5, 0, 19, 21, 19, 22, 23, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25
        };
    }

    // Table-driven state machine that splits the input into typed tokens.
    public static TokenList tokenize(byte[] input) {
        int inputLength = input.length;
        int pos = 0;
        int endPos = input.length;
        TokenList tokens = new TokenList();
        // Scanning starts in state 5; reaching state 0 stops the machine, and the tokens gathered
        // so far are returned without an error.
        byte state = 5;
        int tokenStart = -1;
        int tokenEnd = -1;
        // op remembers which token type a later case-18 action emits, while tokenEnd holds the end
        // of the longest token matched so far.
        int op = 0;
        int transition = 0;
        int step = 0;
        // The step switch relies on fall-through: step 0 checks for end or halt, then steps 1
        // (pre-actions and range search), 3 (transition and its actions) and 2 (post-actions and
        // advance) run in that order; step 4 handles end of input and may jump back to 3, and any
        // other step leaves the loop.
        while (true) {
            switch (step) {
                case 0:
                    // Empty input goes straight to the end-of-input step.
                    if (pos == endPos) {
                        step = 4;
                        continue;
                    }
                    if (state == 0) {
                        step = 5;
                        continue;
                    }
                case 1:
                    // Code 1 marks the current byte as the first byte of a new token.
                    int actionPos = preActions[state];
                    int actionCount = actionTable[actionPos++];
                    while (actionCount-- > 0) {
                        switch (actionTable[actionPos++]) {
                            case 1:
                                tokenStart = pos;
                                break;
                        }
                    }
                    int rangeBase = rangeOffsets[state];
                    int rangeIndex = rangeIndexes[state];
                    byte rangeSize = rangeSizes[state];
                    // Finds the byte's slot: first an exact match among rangeSize single
                    // characters, then a match among pairSize inclusive pairs stored after them;
                    // with no match rangeIndex ends one past the pairs, at the default slot.
                    rangeScan: {
                        if (rangeSize > 0) {
                            int low = rangeBase;
                            int high = rangeBase + rangeSize - 1;
                            int mid;
                            while (true) {
                                if (high < low) {
                                    // No single matched, so both bases move past the singles and
                                    // the pair search starts at the first pair and its first slot.
                                    rangeBase += rangeSize;
                                    rangeIndex += rangeSize;
                                    break;
                                }
                                mid = low + ((high - low) >> 1);
                                if (input[pos] < rangeChars[mid]) {
                                    high = mid - 1;
                                } else if (input[pos] > rangeChars[mid]) {
                                    low = mid + 1;
                                } else {
                                    // The matching character's offset within the singles is its
                                    // slot offset.
                                    rangeIndex += mid - rangeBase;
                                    break rangeScan;
                                }
                            }
                        }
                        byte pairSize = pairSizes[state];
                        if (pairSize > 0) {
                            int low = rangeBase;
                            // high points at the low bound of the last pair, since each pair takes
                            // two chars.
                            int high = rangeBase + (pairSize << 1) - 2;
                            while (true) {
                                if (high < low) {
                                    rangeIndex += pairSize;
                                    break;
                                }
                                // Halving and clearing bit 0 keeps mid on a pair's low bound: with
                                // three pairs, low=base and high=base+4 give mid=base+2, the
                                // middle pair.
                                int mid = low + ((high - low) >> 1 & ~1);
                                if (input[pos] < rangeChars[mid]) {
                                    high = mid - 2;
                                } else if (input[pos] <= rangeChars[mid + 1]) {
                                    // The pair number selects the slot, not the char offset: the
                                    // pair at base+2 is slot 1 after the singles.
                                    rangeIndex += (mid - rangeBase) >> 1;
                                    break;
                                } else {
                                    low = mid + 2;
                                }
                            }
                        }
                    }
                    transition = nextStates[rangeIndex];
                case 3:
                    state = nextClasses[transition];
                    // Codes 2 and 12 record the byte just read as the end of a possible token; 3
                    // to 7 store in op which type to emit later; 8 to 11 emit a token ending at
                    // this byte.
                    if (actionRefs[transition] != 0) {
                        actionPos = actionRefs[transition];
                        actionCount = actionTable[actionPos++];
                        while (actionCount-- > 0) {
                            switch (actionTable[actionPos++]) {
                                case 2:
                                    tokenEnd = pos + 1;
                                    break;
                                case 3:
                                    op = 2;
                                    break;
                                case 4:
                                    op = 3;
                                    break;
                                case 5:
                                    op = 5;
                                    break;
                                case 6:
                                    op = 8;
                                    break;
                                case 7:
                                    op = 9;
                                    break;
                                case 8:
                                    tokenEnd = pos + 1;
                                    tokens.addToken("eval_operator", input, tokenStart, tokenEnd);
                                    break;
                                case 9:
                                    tokenEnd = pos + 1;
                                    tokens.addToken("less_operator", input, tokenStart, tokenEnd);
                                    break;
                                case 10:
                                    tokenEnd = pos + 1;
                                    tokens.addToken("more_operator", input, tokenStart, tokenEnd);
                                    break;
                                case 11:
                                    tokenEnd = pos + 1;
                                    tokens.addToken("string", input, tokenStart, tokenEnd);
                                    break;
                                case 12:
                                    tokenEnd = pos + 1;
                                    break;
                                // Codes 13 to 16 close a token before the current byte and step
                                // pos back one, so step 2's increment scans that byte again: for a
                                // token at bytes 0 and 1 ended by byte 2, tokenEnd=2, pos becomes
                                // 1, the text is bytes 0..1, and the next scan reads byte 2 in the
                                // new state.
                                case 13:
                                    tokenEnd = pos;
                                    pos--;
                                    tokens.addToken("integer_literal", input, tokenStart, tokenEnd);
                                    break;
                                case 14:
                                    tokenEnd = pos;
                                    pos--;
                                    tokens.addToken("float_literal", input, tokenStart, tokenEnd);
                                    break;
                                case 15:
                                    tokenEnd = pos;
                                    pos--;
                                    tokens.addToken("eval_operator", input, tokenStart, tokenEnd);
                                    break;
                                case 16:
                                    tokenEnd = pos;
                                    pos--;
                                    tokens.addToken("identifier", input, tokenStart, tokenEnd);
                                    break;
                                // Codes 17 and 18 return to the last recorded tokenEnd, so the
                                // longest match is emitted and every byte read after it is scanned
                                // again; pos = tokenEnd - 1 becomes tokenEnd after step 2
                                // increments it.
                                case 17:
                                    pos = tokenEnd - 1;
                                    tokens.addToken("integer_literal", input, tokenStart, tokenEnd);
                                    break;
                                case 18:
                                    // op picks the emitted type; op values 2 and 3 both give
                                    // bool_literal.
                                    switch (op) {
                                        case 2:
                                            pos = tokenEnd - 1;
                                            tokens.addToken("bool_literal", input, tokenStart, tokenEnd);
                                            break;
                                        case 3:
                                            pos = tokenEnd - 1;
                                            tokens.addToken("bool_literal", input, tokenStart, tokenEnd);
                                            break;
                                        case 5:
                                            pos = tokenEnd - 1;
                                            tokens.addToken("eval_operator", input, tokenStart, tokenEnd);
                                            break;
                                        case 8:
                                            pos = tokenEnd - 1;
                                            tokens.addToken("and_operator", input, tokenStart, tokenEnd);
                                            break;
                                        case 9:
                                            pos = tokenEnd - 1;
                                            tokens.addToken("identifier", input, tokenStart, tokenEnd);
                                            break;
                                    }
                            }
                        }
                    }
                case 2:
                    // The group belongs to the state just entered; code 0 clears tokenStart.
                    actionPos = postActions[state];
                    actionCount = actionTable[actionPos++];
                    while (actionCount-- > 0) {
                        switch (actionTable[actionPos++]) {
                            case 0:
                                tokenStart = -1;
                                break;
                        }
                    }
                    // State 0 halts: stop with the tokens emitted so far.
                    if (state == 0) {
                        step = 5;
                        continue;
                    }
                    // Consuming the last byte hands control to end-of-input handling instead of
                    // another scan.
                    if (++pos == endPos) {
                        step = 4;
                        continue;
                    }
                    step = 1;
                    continue;
                case 4:
                    // A positive acceptStates entry names a final transition plus one, so a token
                    // still open can be emitted with tokenEnd at the input length; when its
                    // actions step pos back, step 2's increment returns pos to the end and step 4
                    // is checked again for the new state.
                    if (pos == inputLength && acceptStates[state] > 0) {
                        transition = acceptStates[state] - 1;
                        step = 3;
                        continue;
                    }
                default:
                    break;
            }
            // Leaves the while loop; every continue above skips this break.
            break;
        }
        return tokens;
    }

    /**
     * Two parallel lists: addToken appends to both, so types.get(i) is the type of texts.get(i).
     */
    public static class TokenList {
        public List<String> types = new ArrayList<String>();
        public List<String> texts = new ArrayList<String>();

        public void addToken(String type, byte[] input, int start, int end) {
            // Copies bytes from start up to but not including end; new String(byte[]) decodes them
            // with the platform default charset.
            byte[] tokenBytes = new byte[end - start];
            System.arraycopy(input, start, tokenBytes, 0, end - start);
            types.add(type);
            texts.add(new String(tokenBytes));
        }
    }
}
