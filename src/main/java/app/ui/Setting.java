/*
 * Holds one named setting as a string, together with kind and rank integers, and reads it back as
 * a string, an int or a boolean, with defaults for missing values.
 */
package app.ui;

final class Setting {
    String name;
    String value;
    int kind;
    int rank;
    public String getStringValue() {
        if (this.value==null) {
            return "";
        }
        if (this.value.equals("null")) {
            return "";
        }
        return this.value;
    }
    /**
     * Null or unparsable text, for example "abc", gives -1, so -1 also stands for failure.
     */
    public int getIntValue() {
        if (this.value==null) {
            return -1;
        }
        try {
            return Integer.parseInt(this.value);
        }
        catch(Exception ex) {
            System.out.println("Error converting for "+this.name+" value "+
                this.value);
        }
        return -1;
    }
    public boolean getBooleanValue() {
        if (this.value==null) {
            return false;
        }
        if (this.value.toLowerCase().equals("true")) {
            return true;
        }
        return false;
    }
}
