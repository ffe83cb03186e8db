package e.text.util;

public class TextCapitalizer {
    public static String capitalize(String string) {
        int strLen;
        if (string != null && (strLen = string.length()) != 0) {
            int firstCodepoint = string.codePointAt(0);
            int newCodePoint = Character.toTitleCase(firstCodepoint);
            if (firstCodepoint == newCodePoint) {
                // already capitalized
                return string;
            }

            // An int array of strLen slots always suffices, since each code point uses at least
            // one char; outOffset counts the code points actually written.
            int newCodePoints[] = new int[strLen]; // cannot be longer than the char array
            int outOffset = 0;
            newCodePoints[outOffset++] = newCodePoint; // copy the first codepoint
            // Stepping by charCount keeps surrogate pairs together, so a supplementary character
            // is copied as one code point.
            for (int inOffset = Character.charCount(firstCodepoint); inOffset < strLen; ) {
                int codepoint = string.codePointAt(inOffset);
                newCodePoints[outOffset++] = codepoint; // copy the remaining ones
                inOffset += Character.charCount(codepoint);
            }
            return new String(newCodePoints, 0, outOffset);
        }
        return string;
    }
}
