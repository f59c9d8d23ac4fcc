/*
 * Holds email and phone hashes as byte arrays, both null until assigned.
 */
package net.drarefen.transaction.types;

import net.drarefen.tools.Keep;

@Keep
public class VerifyInfo {
    @Keep public byte[] emailHash;
    @Keep public byte[] phoneHash;
}
