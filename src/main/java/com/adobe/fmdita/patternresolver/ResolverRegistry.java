package com.adobe.fmdita.patternresolver;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.Session;

/**
 * A collection of pattern resolvers
 *
 */
public final class ResolverRegistry {

    protected Map<String, PatternResolver>
              resolverRegistry = new HashMap<String, PatternResolver>();
    protected boolean removeUnresolved = true;

    /**
     * Registrations and the removeUnresolved setting are shared by every caller of
     * defaultInstance.
     */
    protected static final ResolverRegistry INSTANCE = new ResolverRegistry();

    public static ResolverRegistry defaultInstance() {
        return INSTANCE;
    }

    /**
     * Whether or not to remove unresolved patterns from the string in the resolve method
     */
    public void setRemoveUnresolved(boolean removeUnresolved) {
        this.removeUnresolved = removeUnresolved;
    }

    public void register(String pattern, PatternResolver resolver) {
        resolverRegistry.put(pattern, resolver);
    }

    /**
     * Tries to resolve pattern like ${map_filename} using the registered resolvers, falling back to
     * a metadata property of the source path with the same name. Patterns that cannot be resolved
     * are removed when removeUnresolved is set.
     */
    public String resolve(String input, Map<String,String> context, Session session) {
        StringBuilder strbuilder = new StringBuilder(input);
        // Names may hold only letters, digits, _ : / and -, so "${a b}" is never matched and stays
        // as written.
        String regexPattern = Pattern.quote("${")+"[a-zA-Z0-9_:/-]+"+Pattern.quote("}");
        Pattern r = Pattern.compile(regexPattern);
        // everything before this offset holds only patterns that were left in place
        int searchFrom = 0;

        // The matcher is rebuilt on the updated text each pass because replacements shift later
        // offsets. Replaced text is scanned again, so a value containing ${...} is resolved in
        // turn.
        for (Matcher m = r.matcher(input); m.find(searchFrom); m = r.matcher(input)) {
            int patternStart = m.start();
            int patternEnd = m.end();

            String pattern = input.substring(patternStart, patternEnd);
            PatternResolver resolver = null;

            String sourcePath = context.get(ContextKeys.SOURCEPATH);
            Node metadataNode = null;
            boolean isPropertyName = false;
            
            try {
                metadataNode = (session != null) ? session.getNode(sourcePath + "/jcr:content/metadata") : null;
                // Strips "${" and "}", so "${author}" checks the property "author". Without a
                // session or metadata node there is no fallback.
                isPropertyName = (metadataNode != null) && metadataNode.hasProperty(pattern.substring(2, pattern.length() - 1));
            } catch (Exception e) { }

            // A registered resolver wins over a metadata property of the same name.
            resolver = resolverRegistry.get(pattern);

            if(resolver != null){
                strbuilder.replace(patternStart, patternEnd, resolver.resolve(context, pattern));
            }
            // look for the pattern as a property name
            else if (isPropertyName) {
                String propertyName = pattern.substring(2, pattern.length() - 1);
                String propertyValue = "";
                try {
                    propertyValue = metadataNode.getProperty(propertyName).getValue().toString();
                } catch (Exception e) { }
                // Runs of slashes, newlines and backslashes become one "_", e.g. "a/b\\c" gives
                // "a_b_c".
                propertyValue = propertyValue.replaceAll("[/\n\\\\]+", "_");
                strbuilder.replace(patternStart, patternEnd, propertyValue);
            }
            else if(removeUnresolved){
                // just remove it
                strbuilder.replace(patternStart, patternEnd, "");
            }
            else {
                // leave the pattern in place and continue searching after it
                searchFrom = patternEnd;
            }

            // A pattern left in place at the last character leaves nothing more to scan; replaced
            // text is scanned again.
            if(searchFrom >= strbuilder.length()) break;
            input = strbuilder.toString();
        }

        return strbuilder.toString();
    }
}
