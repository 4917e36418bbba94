package json

import com.dorderio.app.model.ProjectPermission
import com.google.gson.reflect.TypeToken

/** Gson type of a project's permission list */
class PermissionListType : TypeToken<List<ProjectPermission>>()
