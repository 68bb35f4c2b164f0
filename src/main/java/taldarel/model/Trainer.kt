/*
 * A trainer, stored as JSON when picked and listed by fullName.
 */
package taldarel.model

data class Trainer(
    val id: String,
    val fullName: String?,
    val trainer_image: String?,
    val bio: String?
)
