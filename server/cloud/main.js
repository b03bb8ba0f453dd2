// Cloud Code: keeps the counters that the app reads in step with what it writes.

// A new Comment raises its Post's commentsCount (the app stores the post's id as postId).
Parse.Cloud.afterSave('Comment', async (request) => {
  const postId = request.object.get('postId');
  if (request.original || !postId) return;
  const post = new Parse.Object('Post');
  post.id = postId;
  post.increment('commentsCount');
  await post.save(null, { useMasterKey: true });
});

// A change of a user's likedPosts adds the user to, or removes it from, each Post's likedUsers.
Parse.Cloud.afterSave(Parse.User, async (request) => {
  const before = (request.original && request.original.get('likedPosts')) || [];
  const after = request.object.get('likedPosts') || [];
  const changes = after.filter((id) => !before.includes(id)).map((id) => [id, 'addUnique'])
    .concat(before.filter((id) => !after.includes(id)).map((id) => [id, 'remove']));
  for (const [postId, op] of changes) {
    const post = new Parse.Object('Post');
    post.id = postId;
    post[op]('likedUsers', request.object);
    await post.save(null, { useMasterKey: true });
  }
});
