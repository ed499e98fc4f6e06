package netapp.servlet;

//
// linked list of servlet thread groups waiting to be destroyed.
//

class GroupList 
{
	/**
	 * addGroup pushes at the head, so the newest group comes first.
	 */
	GroupList next;
	ServletGroup group;
}
