/*
 * Encodes and decodes a variable-length discovery body in the inherited buffer: two shorts for age
 * and maximum age, then six strings (owner, type, name, host, instance, descriptor), each preceded
 * by a 2-byte length. Because each string's offset depends on the serialized lengths of the
 * strings before it, offsets are recomputed whenever a string changes, and every setter rewrites
 * its own field and all later fields. A received body is decoded in doDesync, which reads the
 * strings in order and then marks the body read-only. After that, every setter throws until
 * initialize or a reset runs init again.
 */
package com.prilavia.pkt.types;

import com.prilavia.lang.XString;
import com.prilavia.pkt.PktBody;
import com.prilavia.pkt.PktBodyVariable;

import java.util.Properties;

public final class PktBodyDiscoveryESA extends PktBodyVariable
{
    /**
     * Byte offsets of each field within the buffer. The first three are fixed at 0, 2 and 4; the
     * rest shift with the serialized lengths of the strings before them and are set only by
     * updateFieldOffsets.
     */
    private int ENTITYAGE_POS;
    private int ENTITYMAXAGE_POS;
    private int ENTITYOWNERLEN_POS;
    private int ENTITYOWNER_POS;
    private int ENTITYTYPELEN_POS;
    private int ENTITYTYPE_POS;
    private int ENTITYNAMELEN_POS;
    private int ENTITYNAME_POS;
    private int ENTITYHOSTLEN_POS;
    private int ENTITYHOST_POS;
    private int ENTITYINSTLEN_POS;
    private int ENTITYINST_POS;
    private int ENTITYDESCLEN_POS;
    private int ENTITYDESC_POS;
    /**
     * Each string is a single XString created once and cleared or overwritten in place, so the
     * getters return the same object for the whole life of the body.
     */
    private final XString entityOwner  = XString.create();
    private final XString entityType  = XString.create();
    private final XString entityName  = XString.create();
    private final XString entityHost  = XString.create();
    private final XString entityInst  = XString.create();
    private final XString entityDesc  = XString.create();

    /**
     * Set by doDesync after a received body is decoded. While it is set, every setter throws
     * IllegalStateException; only init clears it.
     */
    private boolean readOnly;

    /**
     * The properties argument is not read; only the body type code is passed to the base class.
     */
    private PktBodyDiscoveryESA(Properties props) {
        super(PktBodyTypesDiscovery.DISCOVERY_ESA);
    }

    public static PktBody create(Properties props) {
        return new PktBodyDiscoveryESA(props);
    }

    /**
     * Convenience form that passes null properties, which the constructor ignores anyway.
     */
    public static PktBody create() {
        return create(null);
    }

    /**
     * Walks the layout from offset 0: two 2-byte shorts, then each string as a 2-byte length
     * followed by its serialized bytes, with negative lengths counted as zero. For example, an
     * owner with serialized length 3 puts the type length at 9 and the type at 11. The
     * descriptor's own length is not used here because nothing follows it.
     */
    private final void updateFieldOffsets()
    {
        ENTITYAGE_POS = 0;
        ENTITYMAXAGE_POS = ENTITYAGE_POS + Short.BYTES;
        ENTITYOWNERLEN_POS = ENTITYMAXAGE_POS + Short.BYTES;
        ENTITYOWNER_POS = ENTITYOWNERLEN_POS + Short.BYTES;
        ENTITYTYPELEN_POS = ENTITYOWNER_POS + Math.max(0, entityOwner == null ? 0 : entityOwner.serializedLength());
        ENTITYTYPE_POS = ENTITYTYPELEN_POS + Short.BYTES;
        ENTITYNAMELEN_POS = ENTITYTYPE_POS + Math.max(0, entityType == null ? 0 : entityType.serializedLength());
        ENTITYNAME_POS = ENTITYNAMELEN_POS + Short.BYTES;
        ENTITYHOSTLEN_POS = ENTITYNAME_POS + Math.max(0, entityName == null ? 0 : entityName.serializedLength());
        ENTITYHOST_POS = ENTITYHOSTLEN_POS + Short.BYTES;
        ENTITYINSTLEN_POS = ENTITYHOST_POS + Math.max(0, entityHost == null ? 0 : entityHost.serializedLength());
        ENTITYINST_POS = ENTITYINSTLEN_POS + Short.BYTES;
        ENTITYDESCLEN_POS = ENTITYINST_POS + Math.max(0, entityInst == null ? 0 : entityInst.serializedLength());
        ENTITYDESC_POS = ENTITYDESCLEN_POS + Short.BYTES;
    }

    /**
     * Clears all six strings, recomputes the offsets from their current serialized lengths and
     * makes the body writable again. Shared by initialize and doReset.
     */
    private final void init()
    {
        if (entityOwner != null) {
            entityOwner.clear(false);
            entityType.clear(false);
            entityName.clear(false);
            entityHost.clear(false);
            entityInst.clear(false);
            entityDesc.clear(false);
        }
        updateFieldOffsets();
        readOnly = false;
    }

    private final void initEntityOwnerFromBuffer() {
        // Decodes only when the owner holds no value yet, so a value that was already set or
        // decoded is kept. The stored prefix selects the case: 0 clears the string, a negative
        // value means a present but empty string, and a positive value is the byte count.
        if (!entityOwner.hasValue()) {
            short entityOwnerLen = buffer.getShort(ENTITYOWNERLEN_POS);
            if (entityOwnerLen == 0) {
                entityOwner.clear(false);
            }
            else if (entityOwnerLen < 0) {
                // Set the value of the entity owner to the empty string
                entityOwner.setValue("");
            }
            else {
                // Construct a view over the underlying entity owner value
                entityOwner.setValue(buffer, ENTITYOWNER_POS, entityOwnerLen);
            }
        }
    }

    private final void initEntityTypeFromBuffer() {
        // Decodes the same way as the owner. ENTITYTYPELEN_POS is correct only because doDesync
        // refreshed the offsets after the owner was decoded.
        if (!entityType.hasValue()) {
            short entityTypeLen = buffer.getShort(ENTITYTYPELEN_POS);
            if (entityTypeLen == 0) {
                entityType.clear(false);
            }
            else if (entityTypeLen < 0) {
                // Set the value of the entity type to the empty string
                entityType.setValue("");
            }
            else {
                // Construct a view over the underlying entity type value
                entityType.setValue(buffer, ENTITYTYPE_POS, entityTypeLen);
            }
        }
    }

    private final void initEntityNameFromBuffer() {
        // Relies on the offsets having been refreshed after the type was decoded, since the name
        // prefix follows the type bytes.
        if (!entityName.hasValue()) {
            short entityNameLen = buffer.getShort(ENTITYNAMELEN_POS);
            if (entityNameLen == 0) {
                entityName.clear(false);
            }
            else if (entityNameLen < 0) {
                // Set the value of the entity name to the empty string
                entityName.setValue("");
            }
            else {
                // Construct a view over the underlying entity name value
                entityName.setValue(buffer, ENTITYNAME_POS, entityNameLen);
            }
        }
    }

    private final void initEntityHostFromBuffer() {
        // Relies on the offsets having been refreshed after the name was decoded.
        if (!entityHost.hasValue()) {
            short entityHostLen = buffer.getShort(ENTITYHOSTLEN_POS);
            if (entityHostLen == 0) {
                entityHost.clear(false);
            }
            else if (entityHostLen < 0) {
                // Set the value of the entity host to the empty string
                entityHost.setValue("");
            }
            else {
                // Construct a view over the underlying entity host value
                entityHost.setValue(buffer, ENTITYHOST_POS, entityHostLen);
            }
        }
    }

    private final void initEntityInstFromBuffer() {
        // Relies on the offsets having been refreshed after the host was decoded.
        if (!entityInst.hasValue()) {
            short entityInstLen = buffer.getShort(ENTITYINSTLEN_POS);
            if (entityInstLen == 0) {
                entityInst.clear(false);
            }
            else if (entityInstLen < 0) {
                // Set the value of the entity inst to the empty string
                entityInst.setValue("");
            }
            else {
                // Construct a view over the underlying entity inst value
                entityInst.setValue(buffer, ENTITYINST_POS, entityInstLen);
            }
        }
    }

    private final void initEntityDescFromBuffer() {
        // The descriptor is last, so it is read at the offsets refreshed after the instance was
        // decoded.
        if (!entityDesc.hasValue()) {
            short entityDescLen = buffer.getShort(ENTITYDESCLEN_POS);
            if (entityDescLen == 0) {
                entityDesc.clear(false);
            }
            else if (entityDescLen < 0) {
                // Set the value of the entity desc to the empty string
                entityDesc.setValue("");
            }
            else {
                // Construct a view over the underlying entity desc value
                entityDesc.setValue(buffer, ENTITYDESC_POS, entityDescLen);
            }
        }
    }

    public final void initialize()
    {
        init();
    }

    /**
     * Tells the base class that this body can be reset in place; doReset then returns it to the
     * same state that initialize gives.
     */
    protected final boolean isResettable()
    {
        return true;
    }

    protected final void doReset()
    {
        init();
    }

    /**
     * Adds the 4 bytes of the two shorts to a 2-byte prefix plus the serialized length, clamped at
     * zero, of each of the six strings. If every string reports 0, the total is 4 + 6 × 2 = 16
     * bytes.
     */
    public final int doGetSerializedLength()
    {
        int serializedLen  = Short.BYTES + Short.BYTES;
        serializedLen += Short.BYTES + Math.max(0, entityOwner.serializedLength());
        serializedLen += Short.BYTES + Math.max(0, entityType.serializedLength());
        serializedLen += Short.BYTES + Math.max(0, entityName.serializedLength());
        serializedLen += Short.BYTES + Math.max(0, entityHost.serializedLength());
        serializedLen += Short.BYTES + Math.max(0, entityInst.serializedLength());
        serializedLen += Short.BYTES + Math.max(0, entityDesc.serializedLength());
        return serializedLen;
    }

    private static final short encodedLengthSize(XString string) {
        // Computes the length prefix for a string: -1 for a value that is present but empty, so a
        // reader can tell it apart from the 0 that clears a field. Otherwise it is the serialized
        // length narrowed to a short, which assumes that the length fits in 16 bits.
        return string.hasValue() && string.length() == 0 ? (short)-1 : (short)string.serializedLength();
    }

    /**
     * Decodes a received body strictly in field order, recomputing offsets after each string
     * because the next length prefix sits right after the string just read. Dropping any
     * updateFieldOffsets call would make the next read use a stale position. The len argument is
     * not used, and the body becomes read-only at the end.
     */
    public final void doDesync(int len)
    {
        initEntityOwnerFromBuffer();
        updateFieldOffsets();
        initEntityTypeFromBuffer();
        updateFieldOffsets();
        initEntityNameFromBuffer();
        updateFieldOffsets();
        initEntityHostFromBuffer();
        updateFieldOffsets();
        initEntityInstFromBuffer();
        updateFieldOffsets();
        initEntityDescFromBuffer();
        readOnly = true;
    }

    /**
     * Age and maximum age sit at fixed offsets, so they are written straight into the buffer
     * without moving any string field.
     */
    public final void setEntityAge(short age) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        buffer.putShort(ENTITYAGE_POS, age);
    }

    /**
     * Reads directly from the buffer, so it gives the stored value both for a body being built and
     * for one that was decoded.
     */
    public final short getEntityAge() {
        return buffer.getShort(ENTITYAGE_POS);
    }

    public final void setEntityMaxAge(short age) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        buffer.putShort(ENTITYMAXAGE_POS, age);
    }

    public final short getEntityMaxAge() {
        return buffer.getShort(ENTITYMAXAGE_POS);
    }

    /**
     * A null argument clears the owner; any other String, including an empty one, is stored.
     * Failures from XString are rethrown as RuntimeException. In both cases the buffer is then
     * rewritten from the owner onward.
     */
    public final void setEntityOwner(String entityOwner) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        if (entityOwner == null) {
            this.entityOwner.clear(false);
        }
        else {
            // The underlying entity owner value is a string
            try {
                this.entityOwner.setValue(entityOwner);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityOwnerUpdated();
    }

    /**
     * Unlike the String form, this form also clears the owner when it receives an XString that
     * holds no value.
     */
    public final void setEntityOwner(XString entityOwner) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        if (entityOwner == null || !entityOwner.hasValue()) {
            this.entityOwner.clear(false);
        }
        else {
            // Set the value of the underlying entity owner using char sequence
            try {
                this.entityOwner.setValue(entityOwner);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityOwnerUpdated();
    }

    private final void onEntityOwnerUpdated() {
        // A new owner can change its serialized length and so move every later field. The method
        // therefore recomputes the offsets and rewrites the owner and all five following prefixes
        // and values at their new positions. Value bytes are copied only when the value is
        // non-empty; otherwise only the prefix is written.
        updateFieldOffsets();
        buffer.putShort(ENTITYOWNERLEN_POS, encodedLengthSize(entityOwner));
        if (entityOwner.serializedLength() > 0) entityOwner.getTo(buffer, ENTITYOWNER_POS);
        buffer.putShort(ENTITYTYPELEN_POS, encodedLengthSize(entityType));
        if (entityType.length() > 0) entityType.getTo(buffer, ENTITYTYPE_POS);
        buffer.putShort(ENTITYNAMELEN_POS, encodedLengthSize(entityName));
        if (entityName.length() > 0) entityName.getTo(buffer, ENTITYNAME_POS);
        buffer.putShort(ENTITYHOSTLEN_POS, encodedLengthSize(entityHost));
        if (entityHost.length() > 0) entityHost.getTo(buffer, ENTITYHOST_POS);
        buffer.putShort(ENTITYINSTLEN_POS, encodedLengthSize(entityInst));
        if (entityInst.length() > 0) entityInst.getTo(buffer, ENTITYINST_POS);
        buffer.putShort(ENTITYDESCLEN_POS, encodedLengthSize(entityDesc));
        if (entityDesc.length() > 0) entityDesc.getTo(buffer, ENTITYDESC_POS);
    }

    /**
     * Returns the body's own XString, not a copy.
     */
    public final XString getEntityOwner() {
        return entityOwner;
    }

    /**
     * Follows the same null, store and rewrite pattern as setEntityOwner(String).
     */
    public final void setEntityType(String entityType) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        if (entityType == null) {
            this.entityType.clear(false);
        }
        else {
            // The underlying entity type value is a string
            try {
                this.entityType.setValue(entityType);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityTypeUpdated();
    }

    public final void setEntityType(XString entityType) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        if (entityType == null || !entityType.hasValue()) {
            this.entityType.clear(false);
        }
        else {
            // Set the value of the underlying entity type using char sequence
            try {
                this.entityType.setValue(entityType);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityTypeUpdated();
    }

    private final void onEntityTypeUpdated() {
        // Rewrites the buffer from the type onward. The age fields and the owner come before the
        // type, so their positions do not move and they are left untouched.
        updateFieldOffsets();
        buffer.putShort(ENTITYTYPELEN_POS, encodedLengthSize(entityType));
        if (entityType.length() > 0) entityType.getTo(buffer, ENTITYTYPE_POS);
        buffer.putShort(ENTITYNAMELEN_POS, encodedLengthSize(entityName));
        if (entityName.length() > 0) entityName.getTo(buffer, ENTITYNAME_POS);
        buffer.putShort(ENTITYHOSTLEN_POS, encodedLengthSize(entityHost));
        if (entityHost.length() > 0) entityHost.getTo(buffer, ENTITYHOST_POS);
        buffer.putShort(ENTITYINSTLEN_POS, encodedLengthSize(entityInst));
        if (entityInst.length() > 0) entityInst.getTo(buffer, ENTITYINST_POS);
        buffer.putShort(ENTITYDESCLEN_POS, encodedLengthSize(entityDesc));
        if (entityDesc.length() > 0) entityDesc.getTo(buffer, ENTITYDESC_POS);
    }

    public final XString getEntityType() {
        return entityType;
    }

    public final void setEntityName(String entityName) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        if (entityName == null) {
            this.entityName.clear(false);
        }
        else {
            // The underlying entity name value is a string
            try {
                this.entityName.setValue(entityName);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityNameUpdated();
    }

    /**
     * Clears the name when the argument is null or holds no value; otherwise it copies the
     * argument's value.
     */
    public final void setEntityName(XString entityName) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        if (entityName == null || !entityName.hasValue()) {
            this.entityName.clear();
        }
        else {
            // Set the value of the underlying entity name using char sequence
            try {
                this.entityName.setValue(entityName);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityNameUpdated();
    }

    private final void onEntityNameUpdated() {
        // Rewrites the buffer from the name onward, because a change in the name's length moves
        // the host, instance and descriptor.
        updateFieldOffsets();
        buffer.putShort(ENTITYNAMELEN_POS, encodedLengthSize(entityName));
        if (entityName.length() > 0) entityName.getTo(buffer, ENTITYNAME_POS);
        buffer.putShort(ENTITYHOSTLEN_POS, encodedLengthSize(entityHost));
        if (entityHost.length() > 0) entityHost.getTo(buffer, ENTITYHOST_POS);
        buffer.putShort(ENTITYINSTLEN_POS, encodedLengthSize(entityInst));
        if (entityInst.length() > 0) entityInst.getTo(buffer, ENTITYINST_POS);
        buffer.putShort(ENTITYDESCLEN_POS, encodedLengthSize(entityDesc));
        if (entityDesc.length() > 0) entityDesc.getTo(buffer, ENTITYDESC_POS);
    }

    public final XString getEntityName() {
        return entityName;
    }

    public void setEntityHost(String entityHost) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        if (entityHost == null) {
            this.entityHost.clear(false);
        }
        else {
            // The underlying entity host value is a string
            try {
                this.entityHost.setValue(entityHost);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityHostUpdated();
    }

    public final void setEntityHost(XString entityHost) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        if (entityHost == null || !entityHost.hasValue()) {
            this.entityHost.clear(false);
        }
        else {
            // Set the value of the underlying entity host using char sequence
            try {
                this.entityHost.setValue(entityHost);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityHostUpdated();
    }

    private final void onEntityHostUpdated() {
        // Rewrites the buffer from the host onward, because a change in the host's length moves
        // the instance and descriptor.
        updateFieldOffsets();
        buffer.putShort(ENTITYHOSTLEN_POS, encodedLengthSize(entityHost));
        if (entityHost.length() > 0) entityHost.getTo(buffer, ENTITYHOST_POS);
        buffer.putShort(ENTITYINSTLEN_POS, encodedLengthSize(entityInst));
        if (entityInst.length() > 0) entityInst.getTo(buffer, ENTITYINST_POS);
        buffer.putShort(ENTITYDESCLEN_POS, encodedLengthSize(entityDesc));
        if (entityDesc.length() > 0) entityDesc.getTo(buffer, ENTITYDESC_POS);
    }

    public final XString getEntityHost() {
        return entityHost;
    }

    /**
     * Accepts any CharSequence, not only a String; null clears the instance.
     */
    public void setEntityInstance(CharSequence entityInst) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        if (entityInst == null) {
            this.entityInst.clear(false);
        }
        else {
            // The underlying entity inst value is a string
            try {
                this.entityInst.setValue(entityInst);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityInstUpdated();
    }

    public final void setEntityInstance(XString entityInst) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        if (entityInst == null|| !entityInst.hasValue()) {
            this.entityInst.clear(false);
        }
        else {
            // Set the value of the underlying entity inst using char sequence
            try {
                this.entityInst.setValue(entityInst);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityInstUpdated();
    }

    private final void onEntityInstUpdated() {
        // Rewrites the instance and then the descriptor, which moves whenever the instance's
        // length changes.
        updateFieldOffsets();
        buffer.putShort(ENTITYINSTLEN_POS, encodedLengthSize(entityInst));
        if (entityInst.length() > 0) entityInst.getTo(buffer, ENTITYINST_POS);
        buffer.putShort(ENTITYDESCLEN_POS, encodedLengthSize(entityDesc));
        if (entityDesc.length() > 0) entityDesc.getTo(buffer, ENTITYDESC_POS);
    }

    public final XString getEntityInstance() {
        return entityInst;
    }

    public void setEntityDescriptor(String entityDesc) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        if (entityDesc == null) {
            this.entityDesc.clear(false);
        }
        else {
            // The underlying entity desc value is a string
            try {
                this.entityDesc.setValue(entityDesc);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityDescUpdated();
    }

    public final void setEntityDescriptor(XString entityDesc) {
        if (readOnly) throw new IllegalStateException("body is ready only");
        // Only a null argument clears the descriptor here; any other XString is passed on to
        // setValue.
        if (entityDesc == null) {
            this.entityDesc.clear(false);
        }
        else {
            // Set the value of the underlying entity desc using char sequence
            try {
                this.entityDesc.setValue(entityDesc);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        onEntityDescUpdated();
    }

    private final void onEntityDescUpdated() {
        // The descriptor is the last field, so only its own prefix and bytes need rewriting.
        updateFieldOffsets();
        buffer.putShort(ENTITYDESCLEN_POS, encodedLengthSize(entityDesc));
        if (entityDesc.length() > 0) entityDesc.getTo(buffer, ENTITYDESC_POS);
    }

    public final XString getEntityDescriptor() {
        return entityDesc;
    }

    /**
     * Renders the body as <age=A/M owner=… type=… name=… inst=… desc=… host=…>. The instance is
     * appended as the XString object itself, while the other strings are appended through
     * getValue.
     */
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append("age=");
        sb.append(getEntityAge());
        sb.append("/");
        sb.append(getEntityMaxAge());
        sb.append(" owner=");
        sb.append(getEntityOwner().getValue());
        sb.append(" type=");
        sb.append(getEntityType().getValue());
        sb.append(" name=");
        sb.append(getEntityName().getValue());
        sb.append(" inst=");
        sb.append(getEntityInstance());
        sb.append(" desc=");
        sb.append(getEntityDescriptor().getValue());
        sb.append(" host=");
        sb.append(getEntityHost().getValue());
        sb.append(">");
        return sb.toString();
    }
}
