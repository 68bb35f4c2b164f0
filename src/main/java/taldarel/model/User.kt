/*
 * A user, also ChatKit's message author by id; stored as JSON.
 */
package taldarel.model

import com.stfalcon.chatkit.commons.models.IUser

data class User(
    override val id: String,
    val fullname: String?,
    val email: String?,
    var profile_image: String?,
    val type: UserType?
) : IUser
