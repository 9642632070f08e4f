/*
 * Serializable value for a stop area that holds a name, town, type code and id. It is passed
 * between screens in Bundles and read back from the recent file.
 */
package nl.selretra.ovnl;

import java.io.Serializable;

class Stop implements Serializable
{
    private String name;
    private String town;
    private String type;
    private String id;

    Stop(String name, String town, String type, String id)
    {
        this.name = name;
        this.town = town;
        this.type = type;
        this.id = id;
    }

    String getId()
    {
        return id;
    }

    String getName()
    {
        return name;
    }

    String getTown()
    {
        return town;
    }

    /**
     * Maps the type code to a display label; for example, combiTramBus gives Tram/bus. Any code
     * not listed here, railStation included, gives an empty string.
     */
    String getTypeName()
    {
        String typeName = "";

        if(type.equals("onstreetBus") || type.equals("busStation"))
        {
            typeName = "Bus";
        }
        else if(type.equals("onstreetTram") || type.equals("tramStation"))
        {
            typeName = "Tram";
        }
        else if(type.equals("combiTramBus"))
        {
            typeName = "Tram/bus";
        }
        else if(type.equals("metroStation"))
        {
            typeName = "Metro";
        }
        else if(type.equals("ferryPort"))
        {
            typeName = "Veerpont";
        }
        else if(type.equals("combiMetroTram"))
        {
            typeName = "Metro/tram";
        }

        return typeName;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality depends only on the id, and o must be exactly a Stop, not a subclass.
        return o.getClass() == Stop.class && ((Stop) o).getId().equals(getId());
    }
}
