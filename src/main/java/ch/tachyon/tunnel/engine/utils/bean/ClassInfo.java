package ch.tachyon.tunnel.engine.utils.bean;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The bean properties of a class, as found by java.beans.Introspector.
 */
public class ClassInfo {

    private final List<MemberInfo> members = new ArrayList<MemberInfo>();

    public ClassInfo(Class<?> type) {
        for (PropertyDescriptor descriptor : MemberInfo.getBeanInfo(type).getPropertyDescriptors()) {
            // Only properties that can be both read and written, so "class" is left out.
            if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
                members.add(new MemberInfo(descriptor));
            }
        }
        members.sort(Comparator.comparing(MemberInfo::getName));
    }

    /**
     * @return The properties with a public getter and a public setter, sorted by name
     */
    public List<MemberInfo> getMembers() {
        return members;
    }
}
