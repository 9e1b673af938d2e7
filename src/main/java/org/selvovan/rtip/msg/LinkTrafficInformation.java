/*
 * Groups one Head and one LocationReference, each created with the object and exposed only through
 * getters.
 */
package org.selvovan.rtip.msg;

public class LinkTrafficInformation
{
    private Head head = new Head();

    public Head getHead()
    {
        return head;
    }
    private LocationReference locationReference = new LocationReference();

    public LocationReference getLocationReference()
    {
        return locationReference;
    }

}
