package com.obdatra.app.Model.CustomObjects;

/**
 * A store category. The no-argument form, with id 0, means that no category is selected.
 */
public class CategoryObject
{
    private long id;
    private String categoryName;

    public CategoryObject()
    {
        this(0, "");
    }

    public CategoryObject(long id, String categoryName)
    {
        this.id = id;
        this.categoryName = categoryName;
    }

    public long getId() {
        return id;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
