/*
 * Checks that UtlAddressDescriptor splits a descriptor string into type, address and properties,
 * writes it back in a form that parses to the same properties, and refuses malformed strings both
 * in parse and in isValid.
 */
package com.prilavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.prilavia.lang.XString;

public class UtlAddressDescriptorTest {

    @Test
    public void parsesTypeAddressAndPropertiesAndPrintsBack() {
        // The part before "://" becomes the type, the part up to the first "&" the address, and
        // each "name=value" after that a property.
        UtlAddressDescriptor descriptor = UtlAddressDescriptor.parse("mcast://224.0.1.200:4090&initWaitTime=0&password=secret", null);
        assertEquals("mcast", descriptor.type);
        assertEquals("224.0.1.200:4090", descriptor.address);
        assertEquals("0", descriptor.props.getProperty("initWaitTime"));
        // Parsing the output of toString again must give equal properties.
        assertEquals(descriptor.props, UtlAddressDescriptor.parse(descriptor.toString(), null).props);
        // The sanitized string keeps the password value out of the printed text.
        assertFalse(descriptor.toPasswordSanitizedFullString().contains("secret"));
    }

    @Test
    public void malformedDescriptorsAreRefused() {
        // The three cases are a string without "://", an empty address, and a property without
        // "=".
        for (String malformed : new String[] { "nonsense", "tcp://", "tcp://h:1&a" }) {
            try {
                UtlAddressDescriptor.parse(malformed, null);
                fail(malformed);
            }
            catch (IllegalArgumentException e) {
                // expected
            }
            // isValid must agree with parse for each malformed string.
            assertFalse(malformed, UtlAddressDescriptor.isValid(XString.create(malformed)));
        }
        assertFalse(UtlAddressDescriptor.isValid(XString.create()));
        assertTrue(UtlAddressDescriptor.isValid(XString.create("tcp://h:1")));
    }
}
