/*
 * Checks two helpers in the utils package: decrypting a value made by the Jasypt command line, and
 * how a regex file filter matches file names, where an unanchored pattern may match anywhere but ^
 * and $ still pin the start and end.
 */
package com.milerel.connect.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void decryptsAValueMadeWithJasyptsCommandLine() {
        // JasyptPBEStringEncryptionCLI input=postgres password=s3cret
        assertEquals("postgres", EncryptionUtil.decrypt("jKCLaNQhIiOngJ5oauxqlVK/4durO/VZ", "s3cret"));
    }

    @Test
    void regexFileFilterMatchesAnywhereInTheName() {
        // The $ anchor makes the pattern reject public.yml.bak, whose name only contains .yml,
        // while an unanchored pattern such as emp matches inside my_emp_table.yml.
        RegexFileFilter yml = new RegexFileFilter(".yml$");
        assertTrue(yml.accept(new File("mappers/public.yml")));
        assertFalse(yml.accept(new File("mappers/public.yml.bak")));
        assertTrue(new RegexFileFilter("emp").accept(new File("my_emp_table.yml")));
        // The name starts with my_, so the ^ anchor fails even though emp appears later.
        assertFalse(new RegexFileFilter("^emp").accept(new File("my_emp_table.yml")));
    }
}
