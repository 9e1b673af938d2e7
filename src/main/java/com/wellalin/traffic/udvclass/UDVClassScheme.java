package com.wellalin.traffic.udvclass;

/**
 * The user-defined classification scheme that a rule file belongs to. The rule files name their
 * classes by number only (see {@link UDVClassXMLReader}), so a scheme carries nothing more than
 * its identity.
 */
public class UDVClassScheme {
}
