package E1

typealias c_2 = com.google.gson.annotations.SerializedName

typealias a_2 = com.google.gson.annotations.Expose
